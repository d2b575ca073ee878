package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Preconditions;

/**
 * The root element {@code WebProject}.
 */
public final class WebProjectElements {

	private WebProjectElements() {
	}

	public static boolean is(@Nullable Element e) {
		return Trees.named(e, "WebProject") && e.getParent() == null;
	}

	/**
	 * The interaction model, the {@code WebModel} child.
	 */
	public static Element getInteractionModel(Element webProject) {
		Preconditions.checkArgument(is(webProject), "Not a web project - %s", webProject);
		return webProject.element("WebModel");
	}
}
