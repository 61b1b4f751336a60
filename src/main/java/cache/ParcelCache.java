package cache;

/** A cache that FieldParcel creates and hands on to its child readers. */
public final class ParcelCache {
}
