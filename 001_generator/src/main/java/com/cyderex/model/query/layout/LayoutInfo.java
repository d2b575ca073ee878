package com.cyderex.model.query.layout;

import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * The effective layout of a layout element: the path of its template in a style (e.g.
 * {@code WRDefault/Frame}).
 */
public final class LayoutInfo {

	@Nullable
	private final String path;

	private LayoutInfo(@Nullable String path) {
		this.path = path;
	}

	/**
	 * Returns the info of a layout path.
	 * 
	 * @param path the template path, or null when no layout applies
	 */
	public static LayoutInfo of(@Nullable String path) {
		return new LayoutInfo(path);
	}

	/**
	 * Returns the template path, or null when no layout applies.
	 */
	@Nullable
	public String getPath() {
		return path;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("path", path).toString();
	}
}
