package parcel;

import cache.ParcelCache;

/** Base of the field readers and writers; the caches are handed on to each child reader. */
public abstract class ParcelBase {
    public final ParcelCache primary;
    public final ParcelCache secondary;
    public final ParcelCache tertiary;

    public ParcelBase(ParcelCache primary, ParcelCache secondary, ParcelCache tertiary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    public abstract ParcelBase createChild();

    public abstract boolean seekToField(int field);

    public abstract void writeField(int fieldId);
}
