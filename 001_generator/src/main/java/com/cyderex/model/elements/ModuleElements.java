package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * {@code Module}: a module instance, whose {@code @definition} names its module definition.
 */
public final class ModuleElements {

	private ModuleElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "Module");
	}

	public static void checkArgument(@Nullable Element e) {
		Preconditions.checkArgument(is(e), "Not a module - %s", e);
	}
}
