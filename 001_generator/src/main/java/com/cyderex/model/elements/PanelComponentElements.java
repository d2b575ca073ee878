package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * Components placed in a panel: view components and {@code WRPageCollector}s.
 */
public final class PanelComponentElements {

	private PanelComponentElements() {
	}

	public static boolean is(@Nullable Element e) {
		return ViewComponentElements.is(e) || WRPageCollectorElements.is(e);
	}
}
