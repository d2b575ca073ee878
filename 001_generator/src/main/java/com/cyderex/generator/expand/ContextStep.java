package com.cyderex.generator.expand;

/**
 * An XML-independent context information.
 * 
 * <p>A list of consecutive context steps determines an XML-independent context.
 * The actual {@link ContextStep} used is irrelevant, but the one used MUST contain
 * ALL the needed information to identify the context step.
 */
public interface ContextStep {
	
}
