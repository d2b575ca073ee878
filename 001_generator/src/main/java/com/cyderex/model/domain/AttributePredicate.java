package com.cyderex.model.domain;

/**
 * Comparison predicate of an attributes condition ({@code @predicate}, the lower camel case
 * of the constant name: {@code equal}, {@code notEqual}, {@code beginsWith}...).
 */
public enum AttributePredicate {

	EQUAL(true),
	NOT_EQUAL(true),
	LESSER_THAN(false),
	LESSER_THAN_OR_EQUAL(false),
	GREATER_THAN(false),
	GREATER_THAN_OR_EQUAL(false),
	BEGINS_WITH(true),
	NOT_BEGINS_WITH(true),
	ENDS_WITH(true),
	NOT_ENDS_WITH(true),
	CONTAINS(true),
	NOT_CONTAINS(true),
	NULL(false),
	NOT_NULL(false),
	EMPTY(false),
	NOT_EMPTY(false);

	private final boolean ignoreCaseSupported;

	private AttributePredicate(boolean ignoreCaseSupported) {
		this.ignoreCaseSupported = ignoreCaseSupported;
	}

	/**
	 * Whether the comparison may ignore the case of textual values ({@code @ignoreCase}).
	 */
	public boolean isIgnoreCaseSupported() {
		return ignoreCaseSupported;
	}
}
