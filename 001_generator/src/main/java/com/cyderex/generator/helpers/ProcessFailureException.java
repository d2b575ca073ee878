package com.cyderex.generator.helpers;

import java.io.IOException;

/**
 * Thrown when an external process ends with a non-zero exit code.
 */
public class ProcessFailureException extends IOException {

	private static final long serialVersionUID = 1L;

	public ProcessFailureException(int exitCode, String processOutput) {
		super("Process failed with exit code " + exitCode + ":\n" + processOutput);
	}
}
