/*
 * Generic immutable holder of two values, either of which may be null. Two pairs are equal when
 * both positions match by null-aware comparison, and the hash code combines both values.
 */
package com.cyderex.generator;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import javax.annotation.Nullable;

/**
 * Immutable pair of values, compared by value.
 */
public final class Pair<A, B> {

    public final A first;
    public final B second;

    private Pair(@Nullable A first, @Nullable B second) {
        this.first = first;
        this.second = second;
    }

    /**
     * Static factory used in place of the private constructor, so the type arguments are inferred
     * from the values.
     */
    public static <A, B> Pair<A, B> of(@Nullable A first, @Nullable B second) {
        return new Pair<A, B>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // Objects.equal treats two nulls as equal, so Pair.of(null, null) equals any other pair of
        // two nulls.
        return Objects.equal(first, other.first) && Objects.equal(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(first, second);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("first", first).add("second", second).toString();
    }
}
