package com.cyderex.model.web.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * XOR page: {@code Alternative}, whose child pages are its alternatives.
 */
public final class XorPageElements {

	private XorPageElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && "Alternative".equals(e.getName());
	}
}
