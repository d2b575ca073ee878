package com.cyderex.generator.runmodel;

/**
 * An exception that is used for reporting a failure in the analyze methods.
 */
public class AnalyzeException extends RuntimeException {
	
	/**
	 * Kept constant so serialized instances stay compatible with this class.
	 */
	private static final long serialVersionUID = 6200257409984247969L;
	
	/**
	 * Constructs an <em>AnalyzeException</em> with the specified detail message.
	 * @param message the detail message.
	 */
	public AnalyzeException(String message) {
		super(message);
	}
	
}
