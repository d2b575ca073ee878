package com.cyderex.generator.runmodel;

import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/**
 * A context for the analyze methods. The context provides access to the
 * global estimates and to named caches.
 */
public interface AnalyzeContext {
	
	/**
	 * Returns the global estimates.
	 * @return the global estimates
	 */
	GlobalEstimates getGlobalEstimates();
	
	/**
	 * Returns the cache with the specified name, creating it if it does not exist yet.
	 * @param cacheName the name of the cache
	 * @param cacheBuilderSupplier a supplier of the {@code CacheBuilder} used if the cache with the specified
	 * name doesn't exist
	 * @return the specified cache
	 */
	<K, V> Cache<K, V> createOrRetrieveCache(String cacheName, Supplier<CacheBuilder<?,?>> cacheBuilderSupplier);
	
}
