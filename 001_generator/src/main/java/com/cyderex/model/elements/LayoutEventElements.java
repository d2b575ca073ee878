package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.cyderex.model.ElementNames;
import com.google.common.base.Optional;

/**
 * {@code layout:Event}: the placement of a model event, named by {@code @event}.
 */
public final class LayoutEventElements {

	private LayoutEventElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && ElementNames.LAYOUT_EVENT.equals(e.getQName());
	}

	/**
	 * The model event that the layout event places; absent if {@code @event} is missing or
	 * names no element.
	 */
	public static Optional<Element> getInteractionElement(Element layoutEvent) {
		return Optional.fromNullable(Trees.findById(layoutEvent, layoutEvent.attributeValue("event")));
	}
}
