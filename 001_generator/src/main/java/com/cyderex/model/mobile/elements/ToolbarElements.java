package com.cyderex.model.mobile.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.elements.PanelElements;

/**
 * {@code Toolbar}: the mobile master panel.
 */
public final class ToolbarElements {

	private ToolbarElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && "Toolbar".equals(e.getName());
	}

	/**
	 * Whether the element is a toolbar nested in a panel (not top-level).
	 */
	public static boolean isSub(@Nullable Element e) {
		return is(e) && !PanelElements.isTop(e);
	}
}
