/*
 * Guards methods that need a module definition, accepting either a ContentModuleDefinition or a
 * HybridModuleDefinition element by name.
 */
package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * Module definitions: {@code ContentModuleDefinition}, {@code HybridModuleDefinition}.
 */
public final class ModuleDefinitionElements {

	private ModuleDefinitionElements() {
	}

	public static void checkArgument(@Nullable Element e) {
		// Any other element fails with an IllegalArgumentException that names it.
		Preconditions.checkArgument(Trees.named(e, "ContentModuleDefinition", "HybridModuleDefinition"),
				"Not a module definition - %s", e);
	}
}
