/*
 * Maps a lower-camel condition attribute to its enum constant, returning a default when the
 * attribute is missing.
 */
package com.cyderex.model.elements;

import org.dom4j.Element;

import com.cyderex.model.problems.MalformedModelException;
import com.google.common.base.CaseFormat;
import com.google.common.base.Enums;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Reads enum-valued attributes of conditions, spelled in lower camel case ({@code notIn} for
 * {@code NOT_IN}).
 */
final class Predicates {

	private Predicates() {
	}

	static <E extends Enum<E>> E parse(Element e, String attributeName, Class<E> type, E defaultValue) {
		String value = e.attributeValue(attributeName);
		// Null and empty are treated alike, so an empty attribute yields the default rather than
		// an error.
		if (Strings.isNullOrEmpty(value)) {
			return defaultValue;
		}
		// For example, notIn becomes NOT_IN; getIfPresent returns absent instead of throwing for
		// an unknown name, which is reported below as a model error.
		Optional<E> constant = Enums.getIfPresent(type, CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_UNDERSCORE, value));
		if (!constant.isPresent()) {
			throw new MalformedModelException(String.format("Unknown %s '%s' - %s", attributeName, value, e));
		}
		return constant.get();
	}
}
