/*
 * Holds a Datum that may be absent, with one shared absent instance. Unlike Guava's Optional, of
 * accepts null and yields a present holder whose get returns null. Equality needs the same present
 * flag, and datums are compared only when present.
 */
package com.cyderex.generator.logic;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.cyderex.generator.runmodel.Datum;

final class OptionalDatum {
    private static final OptionalDatum ABSENT = new OptionalDatum(null, false);

    public static OptionalDatum of(Datum datum) {
        return new OptionalDatum(datum, true);
    }

    public static OptionalDatum absent() {
        return ABSENT;
    }

    private final Datum datum;
    private final boolean present;

    private OptionalDatum(Datum datum, boolean present) {
        // A datum is stored only when present, while a present holder may still hold null.
        assert (datum == null) || present;
        this.datum = datum;
        this.present = present;
    }

    public boolean isPresent() {
        return present;
    }

    public Datum get() {
        // Throws IllegalStateException when absent.
        Preconditions.checkState(present, "Datum is not present");
        return datum;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof OptionalDatum)) {
            return false;
        }
        OptionalDatum that = (OptionalDatum) obj;
        if (this.present != that.present) {
            return false;
        }
        if (this.present && !Objects.equal(this.datum, that.datum)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the datum alone, so absent and of(null) hash alike without being equal, which is
        // still consistent with equals.
        return Objects.hashCode(this.datum);
    }

    @Override
    public String toString() {
        if (present) {
            return "" + datum;
        } else {
            return "<none>";
        }
    }
}
