package com.cyderex.commons.collect;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;

/**
 * Utilities for {@link Collector}s.
 */
public final class Collectors {

	private Collectors() {
	}

	/**
	 * Gets a collector adding to {@code target} the results of {@code function} on each item.
	 * @param function the function applied to each item
	 * @param target the collector of the results
	 * @return the transforming collector
	 */
	public static <F, T> Collector<F> transform(final Function<? super F, ? extends T> function,
			final Collector<? super T> target) {
		Preconditions.checkNotNull(function);
		Preconditions.checkNotNull(target);
		return new Collector<F>() {
			@Override
			public void add(F item) {
				target.add(function.apply(item));
			}
		};
	}

	/**
	 * Gets a collector adding each item to both the given collectors.
	 * @param first the first collector
	 * @param second the second collector
	 * @return the forking collector
	 */
	public static <T> Collector<T> fork(final Collector<? super T> first, final Collector<? super T> second) {
		Preconditions.checkNotNull(first);
		Preconditions.checkNotNull(second);
		return new Collector<T>() {
			@Override
			public void add(T item) {
				first.add(item);
				second.add(item);
			}
		};
	}
}
