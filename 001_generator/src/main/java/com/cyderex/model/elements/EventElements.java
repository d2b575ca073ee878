package com.cyderex.model.elements;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.base.Optional;

/**
 * Events of any kind: a model element whose name ends in {@code Event}
 * ({@code OnSelectEvent}, {@code SuccessEvent}...).
 */
public final class EventElements {

	private EventElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && e.getName().endsWith("Event")
				&& !e.getName().equals("Event");
	}

	/**
	 * The navigation flow the event follows: its first {@code NavigationFlow} child.
	 */
	public static Optional<Element> getFollowedFlow(Element event) {
		return Optional.fromNullable(event.element("NavigationFlow"));
	}
}
