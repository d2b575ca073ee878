package com.cyderex.model.query.mixin;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import javax.annotation.Nullable;

/**
 * Mixin converter that hands templates the value of an {@link Optional} result, or null when
 * it is absent.
 */
public final class OptionalToNullable implements Function<Optional<?>, Object> {

	@Override
	@Nullable
	public Object apply(@Nullable Optional<?> input) {
		return input != null ? input.orNull() : null;
	}
}
