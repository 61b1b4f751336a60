/*
 * Holds three caches that a field reader or writer shares with every child it creates. Subclasses
 * supply child creation, seeking to a field, and writing a field by id.
 */
package parcel;

import cache.ParcelCache;

/** Base of the field readers and writers; the caches are handed on to each child reader. */
public abstract class ParcelBase {
    public final ParcelCache readCache;
    public final ParcelCache writeCache;
    public final ParcelCache createCache;

    public ParcelBase(ParcelCache readCache, ParcelCache writeCache, ParcelCache createCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.createCache = createCache;
    }

    public abstract ParcelBase createChild();

    public abstract boolean seekToField(int field);

    public abstract void writeField(int fieldId);
}
