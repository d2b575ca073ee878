package com.cyderex.generator.cache;

/**
 * Enumerates types of cachability which may apply to a {@code (Zone,key)}
 * pair.
 */
enum Cachability {
    /**
     * Indicates that a {@code (Zone,key)} pair is not cachable.
     */
    NONE,

    /**
     * Indicates that a {@code (zone,key)} pair is cachable and should be cached
     * in the specific underlying map associated to the zone.
     */
    ZONE_SPECIFIC,

    /**
     * Indicates that a {@code (zone,key)} pair is cachable and should be cached
     * in the map shared across all zones.
     */
    SHARED;
}
