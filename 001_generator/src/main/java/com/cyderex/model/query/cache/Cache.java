package com.cyderex.model.query.cache;

/**
 * A memoizing cache for model queries.
 * <p>
 * Every call site passes a new (anonymous) initializer, so values are kept under the
 * <em>class</em> of the initializer, plus the given key(s). A value is computed on a miss and
 * kept, null included; a computation that fails is not kept. Checked exceptions thrown by an
 * initializer come out wrapped in an unchecked exception, unchecked ones unchanged.
 */
public interface Cache {

	/**
	 * Computes a value with no key.
	 */
	interface Initializer0<V> {
		V init() throws Exception;
	}

	/**
	 * Computes the value of a key.
	 */
	interface Initializer1<K, V> {
		V init(K key) throws Exception;
	}

	/**
	 * Computes the value of a pair of keys.
	 */
	interface Initializer2<K1, K2, V> {
		V init(K1 key1, K2 key2) throws Exception;
	}

	/**
	 * Returns the value kept for the initializer class, computing it on a miss.
	 */
	<V> V get(Initializer0<V> initializer);

	/**
	 * Returns the value kept for the initializer class and the key, computing it on a miss.
	 */
	<K, V> V get(K key, Initializer1<K, V> initializer);

	/**
	 * Returns the value kept for the initializer class and the keys, computing it on a miss.
	 */
	<K1, K2, V> V get(K1 key1, K2 key2, Initializer2<K1, K2, V> initializer);

	/**
	 * Returns the implementation-specific controller of this cache, or null if it has none.
	 */
	Object getController();

	/**
	 * Drops every kept value (e.g. when the project they were computed on is replaced).
	 */
	void clear();
}
