package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.ElementNames;

/**
 * {@code layout:Component}: the placement of a view component ({@code @componentId}).
 */
public final class LayoutComponentElements {

	private LayoutComponentElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && ElementNames.LAYOUT_COMPONENT.equals(e.getQName());
	}
}
