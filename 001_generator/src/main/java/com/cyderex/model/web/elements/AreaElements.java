/*
 * Static test for unqualified Area elements; the class has no instances.
 */
package com.cyderex.model.web.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * {@code Area}.
 */
public final class AreaElements {

	private AreaElements() {
	}

	public static boolean is(@Nullable Element e) {
		// Null, or an Area element in any namespace, yields false.
		return e != null && e.getNamespaceURI().isEmpty() && "Area".equals(e.getName());
	}
}
