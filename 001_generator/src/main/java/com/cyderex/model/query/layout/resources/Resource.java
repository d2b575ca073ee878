package com.cyderex.model.query.layout.resources;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.model.layout.resources.Type;

import org.dom4j.Element;

/**
 * A resource of a style, such as a script or a stylesheet, described by an element
 * ({@code @path}, optionally {@code @angularModuleName}).
 */
public final class Resource {

	private final Element element;

	private final Type type;

	private final String style;

	Resource(Element element, Type type, String style) {
		this.element = Preconditions.checkNotNull(element);
		this.type = Preconditions.checkNotNull(type);
		this.style = Preconditions.checkNotNull(style);
	}

	/**
	 * Returns the element describing the resource.
	 */
	public Element getElement() {
		return element;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Returns the name of the style declaring the resource.
	 */
	public String getStyle() {
		return style;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("style", style).add("type", type)
				.add("path", element.attributeValue("path")).toString();
	}
}
