/*
 * Recognizes NavigationFlow model elements by name, without namespace, and guards arguments that
 * must be one.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * {@code NavigationFlow}.
 */
public final class NavigationFlowElements {

	private NavigationFlowElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "NavigationFlow");
	}

	/**
	 * Throws IllegalArgumentException naming the element when it is null or not a navigation flow.
	 */
	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a navigation flow - %s", e);
	}
}
