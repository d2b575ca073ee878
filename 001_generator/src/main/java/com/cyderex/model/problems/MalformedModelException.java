package com.cyderex.model.problems;

/**
 * Thrown when the project model is inconsistent (a dangling reference, a missing or
 * unknown attribute value...).
 */
public class MalformedModelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MalformedModelException(String message) {
		super(message);
	}
}
