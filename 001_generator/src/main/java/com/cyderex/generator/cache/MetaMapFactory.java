package com.cyderex.generator.cache;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.MapMaker;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.apache.commons.lang.SystemUtils;

/**
 * Support object for {@link ZoneAwareCache zone aware caches} needing to manage
 * {@link MetaMap meta-maps} (in other words maps made up of multiple sub-maps).
 * <p>
 * Maps associated with a meta-key can be released via the
 * {@link #releaseMaps(Object)} method.
 */
final class MetaMapFactory<MK> {
    private final Supplier<? extends Map<?, ?>> mapSupplier;
    /**
     * Holds a strong reference to every per-key map created by any meta-map of this factory. The
     * per-key maps are weakly held elsewhere, so this multimap is what keeps them alive until
     * releaseMaps drops them.
     */
    private final Multimap<MK, Map<?, ?>> allMaps =
        Multimaps.synchronizedMultimap(ArrayListMultimap.<MK, Map<?, ?>>create());

    /**
     * Constructs a new factory with the specified map supplier.
     *
     * @param mapSupplier the map supplier.
     * @throws NullPointerException if {@code mapSupplier} is {@code null}.
     */
    MetaMapFactory(Supplier<? extends Map<?, ?>> mapSupplier) {
        this.mapSupplier = Preconditions.checkNotNull(mapSupplier);
    }

    /**
     * Creates a new {@code MetaMap}.
     *
     * @param <K> the type of keys maintained by the new map.
     * @param <V> the type of mapped values.
     * @return a new {@code MetaMap}.
     */
    <K, V> MetaMap<MK, K, V> newMetaMap() {
        return new MetaMapImpl<K, V>();
    }

    /**
     * Removes all underlying managed map instances (i.e. one per meta-key
     * specified earlier through {@link MetaMap#getMap(Object)}) associated with
     * the specified meta-key.
     *
     * @param metaKey the meta-key for which no managed maps need to be kept.
     * @throws NullPointerException if {@code metaKey} is {@code null}.
     */
    void releaseMaps(MK metaKey) {
        Preconditions.checkNotNull(metaKey);
        // Affects every meta-map made by this factory, because they all register here. It does
        // nothing if no map was created for this key.
        allMaps.removeAll(metaKey);
    }


    /**
     * Defines a special type of {@link Map} which also exposes operations for
     * retrieving additional maps specific for a given meta-key.
     *
     * @param <MK> the meta-key type.
     * @param <K> the type of mapped keys.
     * @param <V> the type of mapped values.
     */
    interface MetaMap<MK, K, V> extends Map<K, V> {
        /**
         * Returns the <i>default</i> map, which is a map that is always reachable. In
         * terms of {@link Map} operations, this returns the map to which all
         * key/value manipulations are conceptually forwarded.
         *
         * @return the default map.
         */
        Map<K, V> getDefaultMap();

        /**
         * Returns the {@link Map} associated with the specified <i>non-null</i>
         * meta-key creating it if needed.
         *
         * @param metaKey the key for which the associated map must be returned.
         * @return the map associated with that {@code key}.
         * @throws NullPointerException if {@code metaKey} is {@code null}.
         */
        Map<K, V> getMap(MK metaKey);
    }
    // End MetaMap


    // Private implementation of MetaMap
    private final class MetaMapImpl<K, V> implements MetaMap<MK, K, V> {
        private final Map<K, V> defaultMap;
        @Nullable private ConcurrentMap<MK, Map<K, V>> maps = null;

        private MetaMapImpl() {
            // Unchecked cast: the supplier must return an empty map that can hold whatever key and
            // value types the caller uses.
            final Map<K, V> defaultMap = (Map<K, V>) mapSupplier.get();
            this.defaultMap = defaultMap;
        }

        public Map<K, V> getDefaultMap() {
            return defaultMap;
        }

        public Map<K, V> getMap(MK metaKey) {
            Preconditions.checkNotNull(metaKey);
            return doGetMap(metaKey);
        }

        private Map<K, V> doGetMap(MK metaKey) {
            // Lazily creates the per-key maps
            synchronized (this) {
                if (maps == null) {
                    // Values are weak, so once releaseMaps removes the strong reference, a per-key
                    // map can be collected and its entry disappears. A later getMap for that key
                    // then starts from a fresh empty map.
                    maps = new MapMaker()
                        .weakValues()
                        .concurrencyLevel(1) // TODO Must be increased?
                        .makeMap();
                }
            }

            Map<K, V> map = maps.get(metaKey);
            if (map == null) {
                final Map<K, V> newMap = (Map<K, V>) mapSupplier.get();
                // When two threads race, both build a map but only the first one inserted is kept.
                // The other thread drops its own map and uses the winner's.
                final Map<K, V> otherMap = maps.putIfAbsent(metaKey, newMap);
                if (otherMap != null) {
                    map = otherMap;
                } else {
                    map = newMap;
                    // Only the winning map is registered, so a map discarded in a race is never
                    // kept alive by allMaps.
                    allMaps.put(metaKey, newMap);
                }
            }
            return map;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof MetaMapFactory<?>.MetaMapImpl<?, ?>)) {
                return false;
            }
            final MetaMapFactory<?>.MetaMapImpl<?, ?> that = (MetaMapFactory<?>.MetaMapImpl<?, ?>) obj;
            return this.defaultMap.equals(that.defaultMap) &&
                Objects.equal(this.maps, that.maps);
        }

        @Override
        public int hashCode() {
            // Uses only the default map, which stays consistent with equals because equal objects
            // always have equal default maps.
            return defaultMap.hashCode();
        }

        @Override
        public String toString() {
            // Sizes the list for one key/map pair per meta-key; the two default entries come on
            // top of that.
            final List<Object> objects = Lists.newArrayListWithExpectedSize(maps != null ? maps.size() * 2 : 0);
            objects.add("<DEFAULT>");
            objects.add(defaultMap);
            synchronized (this) {
                if (maps != null) {
                    for (final Map.Entry<MK, Map<K, V>> entry : maps.entrySet()) {
                        objects.add(entry.getKey());
                        objects.add(entry.getValue());
                    }
                }
            }
            return Joiner.on(SystemUtils.LINE_SEPARATOR).join(objects);
        }

        /*
         *  MAP METHODS - Delegated to defaultMap
         */
        public int size() {
            // All Map operations see only the default map. Per-key maps are reachable only through
            // getMap.
            return defaultMap.size();
        }

        public boolean isEmpty() {
            return defaultMap.isEmpty();
        }

        public boolean containsKey(Object key) {
            return defaultMap.containsKey(key);
        }

        public boolean containsValue(Object value) {
            return defaultMap.containsValue(value);
        }

        public V get(Object key) {
            return defaultMap.get(key);
        }

        public V put(K key, V value) {
            return defaultMap.put(key, value);
        }

        public V remove(Object key) {
            return defaultMap.remove(key);
        }

        public void putAll(Map<? extends K, ? extends V> m) {
            defaultMap.putAll(m);
        }

        public void clear() {
            defaultMap.clear();
        }

        public Set<K> keySet() {
            return defaultMap.keySet();
        }

        public Collection<V> values() {
            return defaultMap.values();
        }

        public Set<Entry<K, V>> entrySet() {
            return defaultMap.entrySet();
        }
    }
    // End MetaMapImpl
}
