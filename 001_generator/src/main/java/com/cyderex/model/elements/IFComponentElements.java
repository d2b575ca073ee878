/*
 * Guards methods that take an interaction-flow component, rejecting anything that is neither a
 * view component nor an operation.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * Interaction-flow components with parameters: view components and operations.
 */
public final class IFComponentElements {

	private IFComponentElements() {
	}

	public static void checkArgument(@Nullable Element e) {
		// Any other element fails with an IllegalArgumentException that names it.
		Preconditions.checkArgument(ViewComponentElements.is(e) || OperationElements.is(e),
				"Not an interaction flow component - %s", e);
	}
}
