package com.cyderex.model.elements;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

import com.google.common.collect.ImmutableList;

/**
 * View components: the children of a {@code ViewComponents} bag (the element name is the
 * component type, e.g. {@code List}).
 */
public final class ViewComponentElements {

	private ViewComponentElements() {
	}

	public static boolean is(@Nullable Element e) {
		return e != null && e.getNamespaceURI().isEmpty() && Trees.named(e.getParent(), "ViewComponents");
	}

	/**
	 * The events of the component, direct children or in its {@code Events} bag.
	 */
	public static Iterable<Element> getBoundaryEvents(Element viewComp) {
		return getEvents(viewComp);
	}

	static List<Element> getEvents(Element owner) {
		ImmutableList.Builder<Element> events = ImmutableList.builder();
		for (Object child : owner.elements()) {
			Element e = (Element) child;
			if (EventElements.is(e)) {
				events.add(e);
			} else if (Trees.named(e, "Events")) {
				for (Object event : e.elements()) {
					if (EventElements.is((Element) event)) {
						events.add((Element) event);
					}
				}
			}
		}
		return events.build();
	}
}
