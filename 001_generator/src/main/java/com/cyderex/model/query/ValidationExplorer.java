package com.cyderex.model.query;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.cyderex.model.elements.ViewComponentElements;

import java.util.Collection;

import org.dom4j.Element;

/**
 * Queries on the validation of form components. The validation rules of a component are the
 * elements in it whose name ends in {@code ValidationRule} (on the component or its fields).
 * The navigation flows leaving the events of a component with validation rules validate it,
 * unless they say {@code @validate="false"}.
 */
public class ValidationExplorer {

	private static final String VALIDATION_RULE_SUFFIX = "ValidationRule";

	public ValidationExplorer(Explorer explorer) {
		Preconditions.checkNotNull(explorer);
	}

	/**
	 * Returns whether a view component has validation rules.
	 */
	public boolean hasValidation(Element viewComp) {
		return hasValidationRule(viewComp);
	}

	private static boolean hasValidationRule(Element element) {
		for (Object child : element.elements()) {
			Element e = (Element) child;
			if (e.getName().endsWith(VALIDATION_RULE_SUFFIX) || hasValidationRule(e)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the navigation flows that validate a view component; none if it has no
	 * validation rules.
	 */
	public Collection<Element> getValidationFlows(Element viewComp) {
		if (!hasValidation(viewComp)) {
			return ImmutableList.of();
		}
		ImmutableList.Builder<Element> flows = ImmutableList.builder();
		for (Element event : ViewComponentElements.getBoundaryEvents(viewComp)) {
			for (Object flow : event.elements("NavigationFlow")) {
				if (!"false".equals(((Element) flow).attributeValue("validate"))) {
					flows.add((Element) flow);
				}
			}
		}
		return flows.build();
	}
}
