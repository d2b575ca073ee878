package com.cyderex.generator.runmodel;

/**
 * An interface collecting a set of global estimates.
 */
public interface GlobalEstimates {
	/**
	 * Returns the approximate number of gates that are in the Flow Diagram.
	 */
	int getGatesCount();
}
