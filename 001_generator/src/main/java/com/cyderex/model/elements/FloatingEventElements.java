package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * Events of no component: they sit in the {@code Events} bag of a container
 * ({@code SiteView}, {@code Area}, {@code AppView}, {@code ScreenSet}) or of a module
 * definition, and are chain components.
 */
public final class FloatingEventElements {

	private FloatingEventElements() {
	}

	public static boolean is(@Nullable Element e) {
		if (!EventElements.is(e) || !Trees.named(e.getParent(), "Events")) {
			return false;
		}
		return Trees.named(e.getParent().getParent(), "SiteView", "Area", "AppView", "ScreenSet",
				"ContentModuleDefinition", "HybridModuleDefinition");
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a floating event - %s", e);
	}
}
