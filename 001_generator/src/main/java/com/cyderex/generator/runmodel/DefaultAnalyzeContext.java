/*
 * Supplies analysis code with fixed global estimates and a registry of named caches. The
 * no-argument constructor falls back to one static estimates object with a gate count of 10. A
 * cache is built from the caller's builder on the first request for its name, with concurrency
 * level forced to 1. Every later request for that name returns the same cache.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Default implementation of an {@link AnalyzeContext}.
 */
public class DefaultAnalyzeContext implements AnalyzeContext {

    /**
     * Default estimates.
     */
    private static final GlobalEstimates DEFAULT_ESTIMATES =
            new DefaultGlobalEstimates(10);

    /**
     * Global estimates.
     */
    private final GlobalEstimates globalEstimates;

    /**
     * Keeps the caches.
     */
    private final Map<String, Cache<?, ?>> caches = Maps.newHashMap();

    /**
     * Creates a new context with default {@link GlobalEstimates}.
     */
    public DefaultAnalyzeContext() {
        // Every context built this way shares the same static estimates instance.
        this(DEFAULT_ESTIMATES);
    }

    /**
     * Creates a new context with given {@link GlobalEstimates}.
     *
     * @param globalEstimates {@link GlobalEstimates}.
     */
    public DefaultAnalyzeContext(GlobalEstimates globalEstimates) {
        super();
        this.globalEstimates = Preconditions.checkNotNull(globalEstimates);
    }

    @Override
    public GlobalEstimates getGlobalEstimates() {
        return this.globalEstimates;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K, V> Cache<K, V> createOrRetrieveCache(
        String name,
        Supplier<CacheBuilder<?, ?>> builder) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(builder);
        // Holding the map's lock makes the lookup and the insert one atomic step, so two callers
        // asking for the same name end up with one cache.
        synchronized (caches) {
            Cache<?, ?> cache = caches.get(name);
            if (cache == null) {
                // The supplier is only consulted when the name is new; a later call passing a
                // different builder still gets the existing cache.
                cache = builder.get()
                        .concurrencyLevel(1)
                        .build();
                caches.put(name, cache);
            }
            // The cast is unchecked, so all callers using one name must agree on key and value
            // types.
            return (Cache<K, V>) cache;
        }
    }

    /**
     * Prints the cache's statistics.
     */
    public void printCacheStats() {
        for (Map.Entry<String, Cache<?, ?>> entry : this.caches.entrySet()) {
            System.out.println(entry.getKey() + " size: "
                    + entry.getValue().size() + ", stats: "
                    + entry.getValue().stats());
        }
    }
}
