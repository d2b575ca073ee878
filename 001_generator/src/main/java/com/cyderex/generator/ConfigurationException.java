package com.cyderex.generator;

/**
 * Thrown when a required configuration property is missing or has the wrong type.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }
}
