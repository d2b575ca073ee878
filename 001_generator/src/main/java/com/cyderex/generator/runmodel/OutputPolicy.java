package com.cyderex.generator.runmodel;

/**
 * Tells what value an output datum is required to provide.
 */
public enum OutputPolicy {
	/*
	 * Output datum must provide old computed value
	 */
	PROVIDE_OLD_VALUE,
	/*
	 * Output datum must provide old computed value if already present, otherwise it should provide a
	 * newly computed value
	 */
	PROVIDE_COMPUTED_VALUE,
	/*
	 * Output datum can provide any value (or no value at all) at output
	 */
	DO_NOT_PROVIDE
}
