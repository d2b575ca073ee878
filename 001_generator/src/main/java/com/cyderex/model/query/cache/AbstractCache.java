package com.cyderex.model.query.cache;

import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

/**
 * Base of the caches. A value computed by an {@link Cache.Initializer0} is kept at the top
 * level under the initializer class; the values of an {@link Cache.Initializer1} are kept in a
 * sub-map of the initializer class, keyed by the key; those of an {@link Cache.Initializer2}
 * in a sub-map keyed by the first key, whose values are sub-maps keyed by the second key.
 * <p>
 * All reads and writes go through the storage hooks, so a subclass decides where a value is
 * kept and whether it is kept at all: a hook may ignore a write, and a read that answers null
 * is a miss. Null values reach the hooks masked, never as null.
 */
public abstract class AbstractCache implements Cache {

	private static final Object NULL = new Object();

	private final Set<Object> topLevelKeys = Sets.newConcurrentHashSet();

	private final ConcurrentMap<Class<?>, Map<?, Object>> subMaps = new ConcurrentHashMap<Class<?>, Map<?, Object>>();

	@Override
	public <V> V get(Initializer0<V> initializer) {
		Class<?> key = initializer.getClass();
		Object cached = doGet(key);
		if (cached != null) {
			return unmask(cached);
		}
		V value;
		try {
			value = invokeInitializer0(initializer);
		} catch (Exception e) {
			throw propagate(e);
		}
		topLevelKeys.add(key);
		doPut(key, mask(value));
		return value;
	}

	@Override
	public <K, V> V get(K key, Initializer1<K, V> initializer) {
		Map<K, Object> map = subMap(initializer.getClass());
		Object cached = doSubGet(map, key);
		if (cached != null) {
			return unmask(cached);
		}
		V value;
		try {
			value = invokeInitializer1(initializer, key);
		} catch (Exception e) {
			throw propagate(e);
		}
		doSubPut(map, key, mask(value));
		return value;
	}

	@Override
	public <K1, K2, V> V get(K1 key1, K2 key2, Initializer2<K1, K2, V> initializer) {
		Map<K1, Object> map = subMap(initializer.getClass());
		@SuppressWarnings("unchecked")
		Map<K2, Object> map2 = (Map<K2, Object>) doSubGet(map, key1);
		if (map2 == null) {
			map2 = createSubMap();
			doSubPut(map, key1, map2);
		}
		Object cached = doSubGet(map2, key2);
		if (cached != null) {
			return unmask(cached);
		}
		V value;
		try {
			value = invokeInitializer2(initializer, key1, key2);
		} catch (Exception e) {
			throw propagate(e);
		}
		doSubPut(map2, key2, mask(value));
		return value;
	}

	/**
	 * Returns null: this cache has no controller.
	 */
	@Override
	public Object getController() {
		return null;
	}

	@Override
	public void clear() {
		for (Object key : topLevelKeys) {
			doRemove(key);
		}
		topLevelKeys.clear();
		subMaps.clear();
	}

	/**
	 * Runs the initializer; subclasses may wrap the computation.
	 */
	protected <V> V invokeInitializer0(Cache.Initializer0<V> initializer) throws Exception {
		return initializer.init();
	}

	/**
	 * Runs the initializer on the key; subclasses may wrap the computation.
	 */
	protected <K, V> V invokeInitializer1(Cache.Initializer1<K, V> initializer, K key) throws Exception {
		return initializer.init(key);
	}

	/**
	 * Runs the initializer on the keys; subclasses may wrap the computation.
	 */
	protected <K1, K2, V> V invokeInitializer2(Cache.Initializer2<K1, K2, V> initializer, K1 key1, K2 key2)
			throws Exception {
		return initializer.init(key1, key2);
	}

	/**
	 * Reads a top-level value; null when absent or not cacheable.
	 */
	@Nullable
	protected abstract Object doGet(Object key);

	/**
	 * Writes a top-level value (or ignores it).
	 */
	protected abstract void doPut(Object key, @Nullable Object value);

	/**
	 * Removes a top-level value.
	 */
	protected abstract void doRemove(Object key);

	/**
	 * Creates a new, empty sub-map.
	 */
	protected abstract <K> Map<K, Object> createSubMap();

	/**
	 * Reads a value of a sub-map; null when absent or not cacheable.
	 */
	@Nullable
	protected abstract <K> Object doSubGet(Map<K, Object> map, K key);

	/**
	 * Writes a value into a sub-map (or ignores it).
	 */
	protected abstract <K> void doSubPut(Map<K, Object> map, K key, @Nullable Object value);

	/**
	 * Removes a value from a sub-map.
	 */
	protected abstract <K> void doSubRemove(Map<K, Object> map, K key);

	@SuppressWarnings("unchecked")
	private <K> Map<K, Object> subMap(Class<?> initializerClass) {
		Map<?, Object> map = subMaps.get(initializerClass);
		if (map == null) {
			Map<?, Object> newMap = createSubMap();
			map = subMaps.putIfAbsent(initializerClass, newMap);
			if (map == null) {
				map = newMap;
			}
		}
		return (Map<K, Object>) map;
	}

	private static Object mask(@Nullable Object value) {
		return value != null ? value : NULL;
	}

	@SuppressWarnings("unchecked")
	private static <V> V unmask(Object value) {
		return value != NULL ? (V) value : null;
	}

	private static RuntimeException propagate(Exception e) {
		Throwables.propagateIfPossible(e);
		return new UncheckedExecutionException(e);
	}
}
