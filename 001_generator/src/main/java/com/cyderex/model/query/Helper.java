package com.cyderex.model.query;

import groovy.lang.Binding;

/**
 * Initializes the bindings of the template runners of a context (see
 * {@link Context.Builder#addHelper(Helper)}).
 */
public interface Helper {

	/**
	 * Adds what the templates need to a new binding.
	 */
	void initializeBinding(Binding binding, Context context);
}
