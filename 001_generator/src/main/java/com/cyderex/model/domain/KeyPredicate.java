package com.cyderex.model.domain;

/**
 * Predicate of key and role conditions ({@code @predicate}: {@code in}, {@code notIn}).
 */
public enum KeyPredicate {

	/**
	 * Read from the value in.
	 */
	IN,
	/**
	 * Read from the value notIn: holds exactly where IN does not.
	 */
	NOT_IN;
}
