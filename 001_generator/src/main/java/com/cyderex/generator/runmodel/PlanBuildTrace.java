/*
 * Holds the step descriptions recorded while a plan is built and renders them as a numbered text
 * listing.
 */
package com.cyderex.generator.runmodel;

import java.util.List;

import org.apache.commons.lang.SystemUtils;

/**
 * Information collected during {@link Plan} building from a {@link Model}.
 */
public class
PlanBuildTrace
{

// Variables ------------------------------------------------------------------
	
	private final List<String> steps;
	
// Constructors ---------------------------------------------------------------

	PlanBuildTrace(List<String> steps) {
		// The list is stored by reference, so later changes made through the caller's list show up
		// here.
		this.steps = steps;
	}

// Accessors ------------------------------------------------------------------

	public List<String> getSteps() {
		return this.steps;
	}
	
// Overrides ------------------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		
		// A null list yields an empty string, without even the header.
		if (steps != null) {
			s.append("STEPS");
			s.append(SystemUtils.LINE_SEPARATOR);
			for (int i = 0; i < steps.size(); i++) {
				// Numbering is zero-based and zero-padded to four digits: the third step prints as
				// "0002. ".
				s.append(String.format("%04d. ", i));
				s.append(steps.get(i));
				s.append(SystemUtils.LINE_SEPARATOR);
			}
		}
		return s.toString();
	}
	
}
