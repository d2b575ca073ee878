package com.cyderex.model;

/**
 * Kinds of flow. Each kind but {@link #NOT_DATA} is a flow element name:
 * {@code NavigationFlow}, {@code DataFlow}, {@code SuccessFlow}, {@code ErrorFlow}.
 * {@link #NOT_DATA} is only a filter, meaning every kind except {@link #DATA}.
 */
public enum FlowType {

	/** {@code NavigationFlow}. */
	NAVIGATION,
	/** {@code DataFlow}. */
	DATA,
	/** {@code SuccessFlow}: an OK exit of an operation or port. */
	SUCCESS,
	/** {@code ErrorFlow}: a KO exit of an operation or port. */
	ERROR,
	/** Filter only: any kind but {@link #DATA}. */
	NOT_DATA;
}
