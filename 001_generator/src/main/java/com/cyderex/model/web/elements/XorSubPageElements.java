package com.cyderex.model.web.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.elements.PrimaryPanelElements;

/**
 * XOR sub-page: a {@code Page} (or {@code Screen}) whose parent is an {@code Alternative}.
 */
public final class XorSubPageElements {

	private XorSubPageElements() {
	}

	public static boolean is(@Nullable Element e) {
		return PrimaryPanelElements.is(e) && XorPageElements.is(e.getParent());
	}
}
