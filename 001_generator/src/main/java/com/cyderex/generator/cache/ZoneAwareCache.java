package com.cyderex.generator.cache;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;
import com.cyderex.commons.base.SafeThreadLocal;
import com.cyderex.commons.dom4j.Elements2;
import com.cyderex.generator.Zone;
import com.cyderex.generator.expand.ExpandDocument;
import com.cyderex.generator.expand.ExpandElement;
import com.cyderex.generator.expand.ExpansionState;
import com.cyderex.model.query.cache.AbstractCache;
import com.cyderex.model.query.cache.Cache;

import java.util.Map;

import javax.annotation.Nullable;

import org.dom4j.Element;

/**
 * A cache that keeps different values depending on the zone where queries are
 * executed. The way it specializes is as follows:
 * <ul>
 * <li>getters use the current zone to locate the specific value to return;
 * <li>setters use the current zone and the key to cache the value depending on
 * its {@link Cachability cachability} level: zone specific values, shared
 * values or values that are not cached at all.
 * </ul>
 */
public class ZoneAwareCache extends AbstractCache {
    private final Controller controller = new Controller();
    private final ThreadLocal<Zone> currentZone = new SafeThreadLocal<Zone>("ZoneAwareCache.currentZone");
    /**
     * Counts how many threads are currently inside each zone. The zone-specific maps are released
     * only when the last thread leaves.
     */
    private final Multiset<Zone> usedZones = HashMultiset.create();
    private final MetaMapFactory<Zone> metaMapFactory = new MetaMapFactory<Zone>(
        new Supplier<Map<?, ?>>() {
            public Map<?, ?> get() {
                return Maps.newHashMap();
            }
        });
    private final MetaMapFactory.MetaMap<Zone, Object, Object> metaMap = metaMapFactory.newMetaMap();

    @Override
    public Controller getController() {
        return controller;
    }

    @Override
    protected <V> V invokeInitializer0(Cache.Initializer0<V> initializer) throws Exception {
        final ExpandDocument doc = getCurrentExpandedDocument();
        // While the zone's document is not yet expanded, initializers run inside a DISABLED_LOCKED
        // expansion scope. The finally block closes the scope even when the initializer throws.
        if (doc != null && !doc.isExpanded()) {
            doc.enterExpansionScope(ExpansionState.DISABLED_LOCKED);
            try {
                return super.invokeInitializer0(initializer);
            } finally {
                doc.exitExpansionScope();
            }
        } else {
            return super.invokeInitializer0(initializer);
        }
    }

    @Override
    protected <K, V> V invokeInitializer1(Cache.Initializer1<K, V> initializer, K key) throws Exception {
        final ExpandDocument doc = getCurrentExpandedDocument();
        if (doc != null && !doc.isExpanded()) {
            doc.enterExpansionScope(ExpansionState.DISABLED_LOCKED);
            try {
                return super.invokeInitializer1(initializer, key);
            } finally {
                doc.exitExpansionScope();
            }
        } else {
            return super.invokeInitializer1(initializer, key);
        }
    }

    @Override
    protected <K1, K2, V> V invokeInitializer2(Cache.Initializer2<K1, K2, V> initializer, K1 key1, K2 key2) throws Exception {
        final ExpandDocument doc = getCurrentExpandedDocument();
        if (doc != null && !doc.isExpanded()) {
            doc.enterExpansionScope(ExpansionState.DISABLED_LOCKED);
            try {
                return super.invokeInitializer2(initializer, key1, key2);
            } finally {
                doc.exitExpansionScope();
            }
        } else {
            return super.invokeInitializer2(initializer, key1, key2);
        }
    }

    @Nullable
    private ExpandDocument getCurrentExpandedDocument() {
        final Zone zone = currentZone.get();
        if (zone != null) {
            final Element root = zone.getRoot();
            if (root instanceof ExpandElement) {
                return ((ExpandElement) root).getDocument();
            }
        }
        return null;
    }

    /*
     *  ---------------------------------------------------------------------
     *  CACHE OPERATIONS
     *  ---------------------------------------------------------------------
     */
    @Nullable
    protected Object doGet(Object key) {
        final Map<Object, Object> map = (Map<Object, Object>) doGetMap(metaMap, key);
        if (map != null) {
            return map.get(key);
        } else {
            return null;
        }
    }

    protected void doPut(Object key, @Nullable final Object value) {
        final Map<Object, Object> map = (Map<Object, Object>) doGetMap(metaMap, key);
        if (map != null) {
            map.put(key, value);
        }
    }

    protected void doRemove(Object key) {
        final Map<Object, Object> map = (Map<Object, Object>) doGetMap(metaMap, key);
        if (map != null) {
            map.remove(key);
        }
    }

    protected <K> Map<K, Object> createSubMap() {
        // Sub-maps come from the same factory, so releasing a zone also frees the zone-specific
        // maps held inside sub-maps.
        return metaMapFactory.newMetaMap();
    }

    @Nullable
    protected <K> Object doSubGet(Map<K, Object> map, K key) {
        map = (Map<K, Object>) doGetMap(map, key);
        if (map != null) {
            return map.get(key);
        } else {
            return null;
        }
    }

    protected <K> void doSubPut(Map<K, Object> map, K key, @Nullable final Object value) {
        map = (Map<K, Object>) doGetMap(map, key);
        if (map != null) {
            map.put(key, value);
        }
    }

    protected <K> void doSubRemove(Map<K, Object> map, K key) {
        map = (Map<K, Object>) doGetMap(map, key);
        if (map != null) {
            map.remove(key);
        }
    }

    @Nullable
    private <K> Map<K, Object> doGetMap(Map<K, Object> map, K requestedKey) {
        // Maps that are not meta-maps are used as they are, whatever the zone or key.
        if (!(map instanceof MetaMapFactory.MetaMap)) {
            return map;
        } else {
            final MetaMapFactory.MetaMap<Zone, K, Object> metaMap = (MetaMapFactory.MetaMap<Zone, K, Object>) map;

            final Zone zone = currentZone.get();
            final Map<K, Object> ret;
            // A null result means the pair is not cached: get returns null, while put and remove
            // do nothing.
            switch (getCachability(zone, requestedKey)) {
                case NONE:
                    ret = null;
                    break;

                case SHARED:
                    ret = metaMap.getDefaultMap();
                    break;

                case ZONE_SPECIFIC:
                    if (zone != null) {
                        ret = metaMap.getMap(zone);
                    } else {
                        // With assertions disabled, a zone-specific pair without a zone falls back
                        // to not being cached.
                        assert false : "Cannot perform zon-specific caching when there is no zone";
                        ret = null;
                    }
                    break;

                default:
                    assert false : "Unexpected cachability value";
                    ret = null;
            }
            return ret;
        }
    }

    /**
     * Determines how a query under the specified zone and given key can be cached.
     *
     * @param zone the current zone hosting the query.
     * @param key an object being possibly submitted to caching.
     * @return the cachability of the {@code (zone,key)} pair.
     */
    private static Cachability getCachability(@Nullable Zone zone, @Nullable Object key) {
        // Only checked when assertions are enabled.
        assert isCurrentZoneValid(zone);

        // Splits the key if needed separating "real" elements from "virtual" ones
        final Element keyRealElement;
        final Element keyVirtualElement;
        // An ExpandElement with an empty context counts as real, and one with a non-empty context
        // counts as virtual. Keys that are not Elements are neither.
        if (key instanceof Element) {
            if (key instanceof ExpandElement) {
                final ExpandElement expandElement = (ExpandElement) key;
                if (expandElement.getContext().isEmpty()) {
                    keyRealElement = (Element) key;
                    keyVirtualElement = null;
                } else {
                    keyRealElement = null;
                    keyVirtualElement = (Element) key;
                }
            } else {
                keyRealElement = (Element) key;
                keyVirtualElement = null;
            }
        } else {
            keyRealElement = null;
            keyVirtualElement = null;
        }

        final Element root = (zone != null) ? zone.getRoot() : null;
        final boolean expanded = (zone != null) ? zone.isExpanded() : false;

        // A real element that is the zone root or lies inside it is zone-specific. Otherwise, in
        // an expanded zone, virtual keys are zone-specific and all other keys are not cached. With
        // no zone or an unexpanded zone, virtual keys are not cached and all others are shared.
        // For example, a String key is shared when there is no zone but is not cached inside an
        // expanded zone.
        final Cachability ret;
        if (root != null && keyRealElement != null
            && (root == keyRealElement || Elements2.contains(root, keyRealElement))
        ) {
            ret = Cachability.ZONE_SPECIFIC;
        } else if (expanded) {
            if (keyVirtualElement != null) {
               ret = Cachability.ZONE_SPECIFIC;
            } else {
               ret = Cachability.NONE;
            }
        } else {
            if (keyVirtualElement != null) {
                ret = Cachability.NONE;
            } else {
                ret = Cachability.SHARED;
            }
        }
        return ret;
    }

    /**
     * Checks if the current zone is "valid". In order to be valid the
     * designated document must exist and be in the correct expansion state,
     * matching the actual zone state.
     *
     * @param zone the current zone, might be {@code null}.
     * @return true if the specified zone is valid.
     */
    private static boolean isCurrentZoneValid(@Nullable Zone zone) {
        if (zone != null) {
            final ExpandElement root = (zone.getRoot() instanceof ExpandElement) ? (ExpandElement) zone.getRoot() : null;
            final ExpandDocument doc = (root != null) ? root.getDocument() : null;
            if (doc != null) {
                final boolean docExpanded = root != null && doc.isExpanded();
                return docExpanded == zone.isExpanded();
            }
            // A zone whose root is not an ExpandElement, or has no document, is invalid. Having no
            // zone at all counts as valid.
            return false;
        }
        return true;
    }

    private void releaseZone(Zone zone) {
        // Drops this zone's maps from every meta-map of the factory, including sub-maps.
        metaMapFactory.releaseMaps(zone);
    }

    /**
     * A controller for a {@link ZoneAwareCache}.
     */
    public final class Controller {
        private Controller() {
        }

        /**
         * Gets the current zone, if any.
         *
         * @return the current zone.
         */
        public Optional<Zone> getCurrentZone() {
            return Optional.fromNullable(currentZone.get());
        }

        /**
         * Enters the specified zone.
         *
         * @throws IllegalStateException if this thread already entered a zone.
         */
        public void enterZone(Zone zone) {
            Preconditions.checkNotNull(zone);
            // A thread may be in only one zone at a time, and it must exit before entering
            // another.
            Preconditions.checkState(currentZone.get() == null, "%s already entered zone %s", Thread.currentThread(), currentZone.get());
            currentZone.set(zone);
            // The lock makes each count change and the release check a single step, so a zone
            // cannot be released while another thread is entering it.
            synchronized (usedZones) {
                usedZones.add(zone);
            }
        }

        /**
         * Exits the current zone.
         *
         * @return the zone just exited.
         * @throws IllegalStateException if this thread has not entered a zone.
         */
        public Zone exitZone() {
            final Zone zone = currentZone.get();
            Preconditions.checkState(zone != null, "%s has not entered any zone", Thread.currentThread());
            currentZone.remove();
            synchronized (usedZones) {
                usedZones.remove(zone);
                // Zones are compared with equals and hashCode. The release happens once no thread
                // remains in an equal zone.
                if (usedZones.count(zone) <= 0) {
                    releaseZone(zone);
                }
            }
            return zone;
        }
    }
    // End Controller
}
// End ZoneAwareCache
