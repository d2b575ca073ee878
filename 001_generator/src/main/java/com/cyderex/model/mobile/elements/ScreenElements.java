/*
 * Recognizes namespace-free elements named Screen; a null element, or one in any namespace, is not
 * a screen.
 */
package com.cyderex.model.mobile.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * {@code Screen}: the mobile page.
 */
public final class ScreenElements {

	private ScreenElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && "Screen".equals(e.getName());
	}
}
