package com.cyderex.model.query.mobile;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.cyderex.model.ElementNames;
import com.cyderex.model.elements.LayoutEventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.elements.ViewComponentElements;
import com.cyderex.model.query.AbstractLayoutModelExplorer;

import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Layout model explorer of mobile projects.
 */
public class MobileLayoutModelExplorer extends AbstractLayoutModelExplorer<MobileExplorer> {

	/** The layout elements that render (part of) a view component. */
	private static final Set<QName> COMPONENT_PARTS = ImmutableSet.of(ElementNames.LAYOUT_COMPONENT,
			ElementNames.LAYOUT_ATTRIBUTE, ElementNames.LAYOUT_FIELD, ElementNames.LAYOUT_EVENT);

	public MobileLayoutModelExplorer(MobileExplorer explorer) {
		super(explorer);
	}

	/**
	 * Returns the view component that a layout element renders: the {@code @componentId} of the
	 * element or of its enclosing {@code layout:Component}; for a layout event without one, the
	 * component of the placed event. Absent for any other layout element.
	 */
	public Optional<Element> getViewComponent(Element layoutElement) {
		for (Element e = layoutElement; e != null && COMPONENT_PARTS.contains(e.getQName()); e = e.getParent()) {
			Element component = explorer.getByIdOptional(e, "componentId").orNull();
			if (ViewComponentElements.is(component)) {
				return Optional.of(component);
			}
		}
		if (LayoutEventElements.is(layoutElement)) {
			Element event = LayoutEventElements.getInteractionElement(layoutElement).orNull();
			Element component = event != null ? MElements.getClosestFloating(event) : null;
			if (ViewComponentElements.is(component)) {
				return Optional.of(component);
			}
		}
		return Optional.absent();
	}
}
