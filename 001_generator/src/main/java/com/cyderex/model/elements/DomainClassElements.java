/*
 * Recognizes domain classes as Class elements inside the DomainModel subtree, and rejects other
 * arguments with that same test.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * {@code Class}: a class of the domain model.
 */
public final class DomainClassElements {

	private DomainClassElements() {
	}

	public static boolean is(@Nullable Element e) {
		// The name alone is not enough, since a Class element counts only when DomainElements
		// finds a DomainModel enclosing it.
		return Trees.named(e, "Class") && DomainElements.is(e);
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a domain class - %s", e);
	}
}
