package com.cyderex.model;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.Locale;

import com.google.common.base.Enums;
import com.google.common.base.Optional;

/**
 * The kind of a project. Its code name, as written in {@code WebProject/@projectType},
 * {@code MobileProject/@projectType} or in the {@code projectType} generator configuration
 * property, is the constant name (e.g. {@code WEBPROJECT}, {@code MOBILE}), in any case.
 */
public enum ProjectType {

	BPM,
	DATAMODEL,
	ENTERPRISE,
	MOBILE,
	MODULE,
	WEBMODEL,
	WEBPROJECT;

	/**
	 * Returns the project type of the given code name (the constant name, case-insensitive).
	 * 
	 * @throws IllegalArgumentException if the code name is null or unknown
	 */
	public static ProjectType forCodeName(String codeName) {
		Optional<ProjectType> type = codeName == null ? Optional.<ProjectType> absent()
				: Enums.getIfPresent(ProjectType.class, codeName.trim().toUpperCase(Locale.ENGLISH));
		checkArgument(type.isPresent(), "Unknown project type code name: '%s'", codeName);
		return type.get();
	}
}
