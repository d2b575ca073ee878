package com.cyderex.model.layout.resources;

/**
 * Kinds of style resource.
 */
public enum Type {

	JAVASCRIPT,
	STYLESHEET;
}
