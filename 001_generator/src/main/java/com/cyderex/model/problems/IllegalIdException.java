package com.cyderex.model.problems;

/**
 * Thrown when an id, or an id expression, does not denote a suitable model element.
 */
public class IllegalIdException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public IllegalIdException(String message) {
		super(message);
	}
}
