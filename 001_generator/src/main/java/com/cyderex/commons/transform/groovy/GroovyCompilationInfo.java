package com.cyderex.commons.transform.groovy;

import com.google.common.collect.Sets;

import java.util.Set;

/**
 * What the analysis of a script found.
 * 
 * @see GroovyCompiler#analyzeScript(String, String, IGroovyParameterAdapter, GroovyCompilationInfo)
 */
public class GroovyCompilationInfo {

	/** The binding variables that the script reads before assigning them. */
	public final Set<String> inputNames = Sets.newLinkedHashSet();

	/** The binding variables that the script assigns. */
	public final Set<String> outputNames = Sets.newLinkedHashSet();

	public GroovyCompilationInfo() {
	}
}
