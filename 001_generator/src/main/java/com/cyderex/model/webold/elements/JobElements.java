/*
 * Static test for unqualified Job elements; the private constructor blocks instances.
 */
package com.cyderex.model.webold.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * {@code Job} (in {@code WebModel/ServiceView}).
 */
public final class JobElements {

	private JobElements() {
	}

	public static boolean is(@Nullable Element e) {
		// Null or namespaced elements yield false.
		return e != null && e.getNamespaceURI().isEmpty() && "Job".equals(e.getName());
	}
}
