package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Master panels: {@code MasterContainer} (web), {@code Toolbar} (mobile).
 */
public final class MasterPanelElements {

	private MasterPanelElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "MasterContainer", "Toolbar");
	}
}
