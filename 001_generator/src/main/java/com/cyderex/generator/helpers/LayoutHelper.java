package com.cyderex.generator.helpers;

import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.cyderex.model.elements.LayoutElements;
import com.cyderex.model.elements.LayoutEventElements;
import com.cyderex.model.elements.MElements;
import com.cyderex.model.query.Explorer;
import com.cyderex.model.query.layout.resources.ResourceRegistry;

import org.dom4j.Element;

public class LayoutHelper<X extends Explorer, H extends GenerationHelpersBean<X>> extends AbstractHelper<X, H> {
	protected LayoutHelper(H helpers) {
		super(helpers);
	}
	
	/**
	 * Returns the title of an element.
	 * <ul>
	 * <li>if the input is a layout element it returns the title given by the
	 * layout model.</li>
	 * <li>otherwise it returns the element name, or an empty string.</li>
	 * </ul>
	 * 
	 * @param element
	 *            an element.
	 */
	@MixinMethod(documented = true)
	public String getTitle(Element element) {
		MElements.checkArgument(element);
		String keyTitle;
		if (LayoutElements.is(element)) {
			keyTitle = explorer.layoutModel().getTitle(element);
		}
		else {
			// Non-layout elements fall back to the "name" attribute, defaulting to "" when it is
			// absent.
			keyTitle = element.attributeValue("name", "");
		}
		return keyTitle;
	}

	/**
	 * Gets the inaccessible event policy of an element; for a layout event,
	 * the policy of its interaction element is used when present.
	 */
	@MixinMethod(documented = true)
	public String getInaccessibleEventPolicy(Element element) {
		MElements.checkArgument(element);
		Element unit; 
		if (LayoutEventElements.is(element)) {
			// An event without an interaction element falls through to the policy of the event
			// element itself.
			unit = LayoutEventElements.getInteractionElement(element).orNull();
			if(unit != null) {
				return explorer.intModel().getInaccessibleEventPolicy(unit).getAttributeValue();
			}
		}
		return explorer.intModel().getInaccessibleEventPolicy(element).getAttributeValue();
	}
	
	/**
	 * Creates a resource registry for the current styling profile.
	 */
	@MixinMethod
	public ResourceRegistry createResourceRegistry() {
		return ResourceRegistry.create(wr.getStylingProfile());
	}
}
