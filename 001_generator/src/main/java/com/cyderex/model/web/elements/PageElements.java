package com.cyderex.model.web.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.elements.PanelElements;
import com.google.common.base.Preconditions;

/**
 * {@code Page}.
 */
public final class PageElements {

	private PageElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && "Page".equals(e.getName());
	}

	/**
	 * Whether the element is a top-level page.
	 * 
	 * @see PanelElements#isTop(Element)
	 */
	public static boolean isTop(@Nullable Element e) {
		return is(e) && PanelElements.isTop(e);
	}

	/**
	 * Whether the element is a page nested in a panel or an {@code Alternative}.
	 */
	public static boolean isSub(@Nullable Element e) {
		return is(e) && !PanelElements.isTop(e);
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a page - %s", e);
	}
}
