package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * {@code WRChainCollector}: an output port turned into a chain collector.
 */
public final class WRChainCollectorElements {

	private WRChainCollectorElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "WRChainCollector");
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a chain collector - %s", e);
	}
}
