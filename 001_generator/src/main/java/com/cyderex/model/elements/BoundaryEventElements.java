package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * Events attached to a view component or a panel, directly or in its {@code Events} bag.
 */
public final class BoundaryEventElements {

	private BoundaryEventElements() {
	}

	public static boolean is(@Nullable Element e) {
		if (!EventElements.is(e) || e.getParent() == null) {
			return false;
		}
		Element owner = e.getParent();
		if (Trees.named(owner, "Events")) {
			owner = owner.getParent();
		}
		return ViewComponentElements.is(owner) || PanelElements.is(owner);
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a boundary event - %s", e);
	}
}
