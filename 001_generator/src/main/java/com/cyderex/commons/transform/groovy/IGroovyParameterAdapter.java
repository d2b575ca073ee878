package com.cyderex.commons.transform.groovy;

import groovy.lang.GroovyObject;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Passes the inputs into a script instance and reads its outputs back.
 */
public interface IGroovyParameterAdapter {

	/** The declared type of a script parameter. */
	interface IType {
	}

	/**
	 * Puts an input into a script instance before it runs.
	 * 
	 * @param name the input name
	 * @param value the input value
	 * @param groovyObject the script instance
	 */
	void setInput(String name, Object value, GroovyObject groovyObject);

	/**
	 * Reads an output after the run.
	 * 
	 * @param name the output name
	 * @param result the value returned by the script
	 * @param groovyObject the script instance
	 * @return the output value
	 */
	Object getOutput(String name, Object result, GroovyObject groovyObject);

	/**
	 * Reads all the outputs after the run.
	 * 
	 * @param result the value returned by the script
	 * @param groovyObject the script instance
	 * @return the outputs by name
	 */
	Map<String, Object> getOutputs(Object result, GroovyObject groovyObject);

	/**
	 * Gets the declared type of a parameter.
	 * 
	 * @param name the parameter name
	 * @return the type, or null if not declared
	 */
	@Nullable
	IType getType(String name);

	/**
	 * Gets the declared types of the parameters.
	 * 
	 * @return the types by parameter name, or null if none are declared
	 */
	@Nullable
	Map<String, IType> getTypes();
}
