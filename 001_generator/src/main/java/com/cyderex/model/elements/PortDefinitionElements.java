/*
 * Recognizes input and output port definitions by namespace-free element name, and checks
 * arguments against that test.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * Port definitions of module and action definitions: {@code InputPortDefinition},
 * {@code OutputPortDefinition}.
 */
public final class PortDefinitionElements {

	private PortDefinitionElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "InputPortDefinition", "OutputPortDefinition");
	}

	/**
	 * Only the output kind matches; an input definition or a null element gives false.
	 */
	public static boolean isOutput(@Nullable Element e) {
		return Trees.named(e, "OutputPortDefinition");
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a port definition - %s", e);
	}
}
