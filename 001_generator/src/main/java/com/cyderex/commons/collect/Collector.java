package com.cyderex.commons.collect;

/**
 * A sink of items.
 *
 * @param <T> the type of the items
 */
public interface Collector<T> {

	/**
	 * Adds an item to this collector.
	 * @param item the item
	 */
	void add(T item);
}
