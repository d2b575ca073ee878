package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * The interaction model: {@code WebModel} (web), {@code MobileModel} (mobile).
 */
public final class InteractionModelElements {

	private InteractionModelElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "WebModel", "MobileModel");
	}
}
