package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Primary panels: {@code Page} (web), {@code Screen} (mobile).
 */
public final class PrimaryPanelElements {

	private PrimaryPanelElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "Page", "Screen");
	}
}
