package com.cyderex.model.query;

import com.cyderex.model.layout.LayoutType;

import javax.annotation.Nullable;

/**
 * How the styles of a kind of project name and arrange their layouts.
 */
public interface StylingProfile {

	/**
	 * The style used when the model names none.
	 */
	String getDefaultStyle();

	/**
	 * The concrete layout path standing for a legacy or abstract one of the given layout type,
	 * or null if the path needs no translation.
	 */
	@Nullable
	String getTranslatedLayoutPath(String layoutPath, LayoutType layoutType);

	/**
	 * Whether the grid layout renders as a table.
	 */
	boolean isTabularGridLayout(String layoutPath);

	/**
	 * Whether the cell layout just stacks its content.
	 */
	boolean isSimpleStackCellLayout(String layoutPath);

	/**
	 * Whether the cell layout stacks its content in a frame.
	 */
	boolean isFramedStackCellLayout(String layoutPath);

	/**
	 * The path of the default CSS of the components, or null if there is none.
	 */
	@Nullable
	String getDefaultComponentsCssPath();
}
