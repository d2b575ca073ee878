package com.cyderex.model.domain;

/**
 * Families of {@link DataType}s.
 */
public enum DataKind {

	TEXTUAL,
	NUMERIC,
	DATE_TIME,
	BOOLEAN,
	BINARY;
}
