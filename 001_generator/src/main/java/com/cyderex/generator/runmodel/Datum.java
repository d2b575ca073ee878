package com.cyderex.generator.runmodel;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.ObjectUtils;

/**
 * Models a datum stored in a {@link Datum.Storage}, identified by its storage
 * and its id.
 */
public class Datum {

    /**
     * The storage in which the datum is stored.
     */
    private final Storage storage;

    /**
     * The id of the datum.
     */
    private final String id;

    /**
     * Computed hash code saved for further usages.
     */
    private int hashCode = 0;

    /**
     * Creates a new datum belonging to a given storage and with a given id.
     *
     * @param storage The storage in which the datum is stored.
     * @param id The id of the datum.
     */
    protected Datum(Storage storage, String id) {
        super();
        // A null storage or id fails immediately with a NullPointerException, so equals and
        // hashCode never see null fields.
        this.storage = Preconditions.checkNotNull(storage);
        this.id = Preconditions.checkNotNull(id);
    }

    /**
     * The storage in which the datum is stored.
     */
    public final Storage getStorage() {
        return storage;
    }

    /**
     * The id of the datum.
     */
    public final String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Datum)) {
            return false;
        }
        Datum that = (Datum) obj;

        // Equality depends only on storage and id. Because the check uses instanceof, a subclass
        // instance equals a plain Datum with the same storage and id.
        if (   ObjectUtils.equals(this.storage, that.storage)
            && ObjectUtils.equals(this.id, that.id)) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is computed lazily and cached. Zero marks "not computed", so a hash that is
        // really zero is simply recomputed on each call. The fields are final, so every thread
        // computes the same value, and an unsynchronized write is harmless.
        if (this.hashCode == 0) {
            this.hashCode
                =   ObjectUtils.hashCode(this.storage)
                  ^ ObjectUtils.hashCode(this.id);
        }
        return this.hashCode;
    }

    @Override
    public String toString() {
        // For example, storage abbreviation "S" and id "x" print as "S::x".
        return storage.getAbbr() + "::" + getId();
    }

    /**
     * A convenient method creating a new datum belonging to a given storage and with a given id.
     *
     * @param storage The storage in which the datum is stored.
     * @param id The id of the datum.
     */
    public static Datum of(Storage storage, String id) {
        return new Datum(storage, id);
    }

    /**
     * Models a storage of one or many datums.
     */
    public interface Storage {

        /**
         * The short name of the storage.
         */
        String getAbbr();

        /**
         * Indicates if this storage is durable.
         */
        boolean isDurable();

        /**
         * Indicates if this storage is non-business.
         */
        boolean isNonBusiness();

        /**
         * Indicates if this storage is passthrough-only.
         */
        boolean isPassthroughOnly();
    }
}
