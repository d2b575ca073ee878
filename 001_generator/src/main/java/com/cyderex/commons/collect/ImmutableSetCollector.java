package com.cyderex.commons.collect;

import com.google.common.collect.ImmutableSet;

/**
 * A {@link Collector} building an {@link ImmutableSet}: no duplicates, insertion order kept.
 *
 * @param <T> the type of the items
 */
public final class ImmutableSetCollector<T> implements Collector<T> {

	private final ImmutableSet.Builder<T> builder = ImmutableSet.builder();

	private ImmutableSetCollector() {
	}

	/**
	 * Creates an empty collector.
	 * @return a new collector
	 */
	public static <T> ImmutableSetCollector<T> create() {
		return new ImmutableSetCollector<T>();
	}

	@Override
	public void add(T item) {
		builder.add(item);
	}

	/**
	 * Builds the set of the items collected so far.
	 * @return the collected items
	 */
	public ImmutableSet<T> build() {
		return builder.build();
	}
}
