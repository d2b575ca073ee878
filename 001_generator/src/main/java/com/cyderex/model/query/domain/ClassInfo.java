package com.cyderex.model.query.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Mapping information of a domain class.
 */
public final class ClassInfo {

	private final String name;

	/**
	 * @param name the fully qualified name of the Java class mapping the domain class
	 */
	public ClassInfo(String name) {
		this.name = Preconditions.checkNotNull(name);
	}

	/**
	 * Returns the fully qualified name of the Java class mapping the domain class.
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("name", name).toString();
	}
}
