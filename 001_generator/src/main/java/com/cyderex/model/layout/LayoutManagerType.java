package com.cyderex.model.layout;

/**
 * Kinds of layout manager.
 */
public enum LayoutManagerType {

	/** Rows and cells of a {@code layout:Grid}. */
	GRID;
}
