package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * {@code ActionDefinition}: the definition of a reusable action.
 */
public final class ActionDefinitionElements {

	private ActionDefinitionElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "ActionDefinition");
	}
}
