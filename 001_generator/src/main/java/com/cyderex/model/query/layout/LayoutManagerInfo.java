package com.cyderex.model.query.layout;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.cyderex.model.layout.LayoutManagerType;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The effective layout manager of a page, grid or cell: its type, its parameters and the cell
 * layout it imposes, if any.
 */
public final class LayoutManagerInfo {

	private final LayoutManagerType type;

	private final Map<String, String> parameters;

	@Nullable
	private final LayoutInfo cellLayout;

	/**
	 * @param type the layout manager type
	 * @param parameters the layout manager parameters
	 * @param cellLayout the cell layout imposed by the manager, or null
	 */
	public LayoutManagerInfo(LayoutManagerType type, Map<String, String> parameters,
			@Nullable LayoutInfo cellLayout) {
		this.type = Preconditions.checkNotNull(type);
		this.parameters = ImmutableMap.copyOf(parameters);
		this.cellLayout = cellLayout;
	}

	public LayoutManagerType getType() {
		return type;
	}

	/**
	 * Returns the parameters, by name (immutable).
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Returns the cell layout imposed by the manager, or null.
	 */
	@Nullable
	public LayoutInfo getCellLayout() {
		return cellLayout;
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).add("type", type).add("parameters", parameters)
				.add("cellLayout", cellLayout).toString();
	}
}
