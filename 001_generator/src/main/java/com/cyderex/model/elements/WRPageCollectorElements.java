package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * {@code WRPageCollector}: a port turned into a page collector.
 */
public final class WRPageCollectorElements {

	private WRPageCollectorElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "WRPageCollector");
	}
}
