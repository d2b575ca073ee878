package com.cyderex.model.domain;

/**
 * Binary logic operator ({@code @booleanOperator}: {@code and}, {@code or}).
 */
public enum BinaryLogicOperator {

	/**
	 * Read from the value and: holds only when both operands hold.
	 */
	AND,
	/**
	 * Read from the value or: holds when either operand holds.
	 */
	OR;
}
