package com.cyderex.model.elements;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * {@code Action}: an action instance, whose {@code @definition} names an
 * {@code ActionDefinition}. Its outcomes are {@code SuccessEvent} and {@code ErrorEvent}
 * children, whose {@code @definition} names an output port definition.
 */
public final class ActionElements {

	private ActionElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "Action");
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not an action - %s", e);
	}

	/** The {@code SuccessEvent} children of the action. */
	@SuppressWarnings("unchecked")
	public static Iterable<Element> getSuccessEvents(Element action) {
		checkArgument(action);
		return (List<Element>) action.elements("SuccessEvent");
	}

	/** The {@code ErrorEvent} children of the action. */
	@SuppressWarnings("unchecked")
	public static Iterable<Element> getErrorEvents(Element action) {
		checkArgument(action);
		return (List<Element>) action.elements("ErrorEvent");
	}
}
