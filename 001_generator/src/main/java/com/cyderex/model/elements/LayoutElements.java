package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.Constants;

/**
 * Layout elements: the elements of the {@link Constants#LAYOUT_NS} namespace.
 */
public final class LayoutElements {

	private LayoutElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && Constants.LAYOUT_NS.getURI().equals(e.getNamespaceURI());
	}
}
