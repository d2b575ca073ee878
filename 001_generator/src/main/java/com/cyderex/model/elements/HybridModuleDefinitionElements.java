/*
 * Tests whether an element is a HybridModuleDefinition, by its name alone.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * {@code HybridModuleDefinition}.
 */
public final class HybridModuleDefinitionElements {

	private HybridModuleDefinitionElements() {
	}

	public static boolean is(@Nullable Element e) {
		// A ContentModuleDefinition does not match here.
		return Trees.named(e, "HybridModuleDefinition");
	}
}
