package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * Operations: the children of an {@code Operations} bag (the element name is the operation type).
 */
public final class OperationElements {

	private OperationElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && Trees.named(e.getParent(), "Operations");
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not an operation - %s", e);
	}
}
