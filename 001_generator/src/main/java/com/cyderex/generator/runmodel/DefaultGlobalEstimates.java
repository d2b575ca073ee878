/*
 * Holds a single gate count fixed at construction; zero is allowed, and a negative count fails
 * with IllegalArgumentException.
 */
package com.cyderex.generator.runmodel;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 * Default implementation of {@link GlobalEstimates}.
 */
public class DefaultGlobalEstimates implements GlobalEstimates {

    /**
     * Gates count.
     */
    private final int gatesCount;

    public DefaultGlobalEstimates(int gatesCount) {
        Preconditions.checkArgument(gatesCount >= 0, "Gates count cannot be negative");
        this.gatesCount = gatesCount;
    }

    @Override
    public int getGatesCount() {
        return this.gatesCount;
    }

    @Override
    public String toString() {
        // Renders, for example, as DefaultGlobalEstimates{gatesCount=10}.
        return MoreObjects.toStringHelper(this)
                .add("gatesCount", this.gatesCount)
                .toString();
    }
}
