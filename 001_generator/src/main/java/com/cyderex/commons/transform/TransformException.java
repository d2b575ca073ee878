package com.cyderex.commons.transform;

/**
 * Signals a failure in evaluating a transformation (a template or a script).
 * The original failure is kept as the cause.
 */
public class TransformException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a TransformException wrapping the given cause.
	 * @param message a one-line reason of the failure
	 * @param cause the original failure
	 */
	public TransformException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Gets a one-line reason of the failure, without stack trace nor cause text.
	 * @return the brief message
	 */
	public String getBriefMessage() {
		return getMessage();
	}
}
