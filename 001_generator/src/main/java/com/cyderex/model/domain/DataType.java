package com.cyderex.model.domain;

/**
 * Data types of domain attributes, as spelled in their {@code @type}.
 */
public enum DataType {

	STRING("string", DataKind.TEXTUAL),
	TEXT("text", DataKind.TEXTUAL),
	PASSWORD("password", DataKind.TEXTUAL),
	URL("url", DataKind.TEXTUAL),
	EMAIL("email", DataKind.TEXTUAL),
	INTEGER("integer", DataKind.NUMERIC),
	FLOAT("float", DataKind.NUMERIC),
	DECIMAL("decimal", DataKind.NUMERIC),
	DATE("date", DataKind.DATE_TIME),
	TIME("time", DataKind.DATE_TIME),
	TIMESTAMP("timestamp", DataKind.DATE_TIME),
	BOOLEAN("boolean", DataKind.BOOLEAN),
	BLOB("blob", DataKind.BINARY);

	private final String attributeValue;
	private final DataKind kind;

	private DataType(String attributeValue, DataKind kind) {
		this.attributeValue = attributeValue;
		this.kind = kind;
	}

	/**
	 * Whether values of this type are written according to a locale (numbers and dates).
	 */
	public boolean isLocalized() {
		return kind == DataKind.NUMERIC || kind == DataKind.DATE_TIME;
	}

	public DataKind getKind() {
		return kind;
	}

	/**
	 * The spelling of this type in a domain attribute's {@code @type}.
	 */
	public String getAttributeValue() {
		return attributeValue;
	}
}
