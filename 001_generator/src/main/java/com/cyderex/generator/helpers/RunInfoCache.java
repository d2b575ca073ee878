package com.cyderex.generator.helpers;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.cyderex.generator.logic.AbstractRunInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Custom cache for run info objects, with bounded size and soft values.
 * 
 * @param <K>
 *            Cache entry key type.
 * @param <V>
 *            Run info type.
 * @noextend
 */
public final class RunInfoCache<K, V extends AbstractRunInfo> {

	private final Cache<K, Value<V>> map;

	public RunInfoCache(int capacity) {
		// Soft values let the collector drop entries under memory pressure, so a supplier may run
		// again for a key already seen.
		map = CacheBuilder.newBuilder().maximumSize(capacity).softValues().build();
	}

	/**
	 * Forcibly inserts the specified run info into the cache discarding any element under the entry with the same key, if any.
	 * 
	 * @param key
	 *            the run info key.
	 * @param value
	 *            the run info to be cached for the specified key.
	 */
	public void put(K key, V value) {
		Preconditions.checkNotNull(value);
		map.put(key, new Value<>(value));
	}

	/**
	 * If the key is not present in the cache, the specified Guava Supplier is invoked to provide the associated value. If an error occurs
	 * during the invocation, the error is cached and a {@link RuntimeException} is thrown.
	 * 
	 * @param key
	 *            the run info key.
	 * @param init
	 *            the supplier of the run info, used if the key is not cached.
	 * @throws RuntimeException
	 *             whenever the computation performed by the supplier fails.
	 * @return the cached run info.
	 */
	public V get(K key, final Supplier<V> init) {
		Value<V> value;
		try {
			// Errors are cached as values instead of being thrown
			value = map.get(key, new Callable<Value<V>>() {
				@Override
				public Value<V> call() {
					try {
						// A null result fails the assertion when assertions are enabled, and that
						// AssertionError is then stored as the error.
						return new Value<>(init.get());
					} catch (Throwable th) {
						return new Value<>(th);
					}
				}
			});
		} catch (ExecutionException ex) {
			// Unexpected, as the action is wrapped anyway
			throw new RuntimeException("Unexpected exception in run info initialization", ex);
		}
		if (value.error != null) {
			throw new RuntimeException("Error initializing run info", value.error);
		}
		return value.runInfo;
	}

	/**
	 * Holds exactly one of a run info or the error raised while building it. The Guava cache
	 * cannot hold null, and failures are stored like results.
	 */
	private static final class Value<V> {
		final V runInfo;
		final Throwable error;

		Value(V runInfo) {
			assert runInfo != null;
			this.runInfo = runInfo;
			this.error = null;
		}

		Value(Throwable error) {
			assert error != null;
			this.runInfo = null;
			this.error = error;
		}
	}

}
