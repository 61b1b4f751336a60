/*
 * Reads and writes a Parcel as a run of tagged fields, each prefixed by an int total length and an
 * int field id, so a reader can skip fields it does not need. Writing relies on writeField being
 * called once per field in order: each call back-fills the length of the field before it. A child
 * made for nested data shares the parcel and the three caches. The child covers the region from
 * the current data position up to this reader's position, or up to this reader's end if it has not
 * advanced.
 */
package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.ParcelCache;

public final class FieldParcel extends ParcelBase {

    /**
     * Exclusive limit of this reader's region; seeking stops once position reaches it.
     */
    public final int endPosition;
    /**
     * Maps each written field id to the data position of its length placeholder, so the next
     * writeField can patch that length.
     */
    public final SparseIntArray fieldPositions = new SparseIntArray();
    public final Parcel parcel;
    public final String prefix;
    public int currentField = -1;
    /**
     * Data position of the next unread field header; it advances by each header's length.
     */
    public int position;
    /**
     * Id of the header read most recently, -1 before any; seekToField returns true at once when it
     * already matches.
     */
    public int readFieldId = -1;
    public final int startPosition;

    public FieldParcel(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelCache(), new ParcelCache(), new ParcelCache());
    }

    @Override
    public final FieldParcel createChild() {
        int end = this.position;
        // A reader that has not advanced gives no bound, so the child may read up to this reader's
        // end.
        if (end == this.startPosition) {
            end = this.endPosition;
        }
        return new FieldParcel(parcel, parcel.dataPosition(), end, this.prefix + "  ", this.readCache, this.writeCache, this.createCache);
    }

    // Each field is stored as [length, id, payload]; skip forward field by field until the id is found.
    @Override
    public final boolean seekToField(int field) {
        while (this.position < this.endPosition) {
            if (this.readFieldId == field) {
                return true;
            }
            if (String.valueOf(this.readFieldId).compareTo(String.valueOf(field)) > 0) {
                return false;
            }
            parcel.setDataPosition(this.position);
            int header = parcel.readInt();
            this.readFieldId = parcel.readInt();
            // The length counts from the header's own start, so adding it to position lands on the
            // next header; for example, a field at 100 with length 24 moves position to 124.
            this.position = header + this.position;
        }
        return this.readFieldId == field;
    }

    // Closes the previous field by writing its length, then starts a new one with a placeholder length.
    @Override
    public final void writeField(int fieldId) {
        if (this.currentField >= 0) {
            int headerPos = fieldPositions.get(this.currentField);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(headerPos);
            // The length is the current position minus the placeholder's position, covering both
            // header ints and the payload; for example, a header at 40 followed by an 8-byte
            // payload gives 16.
            parcel.writeInt(pos - headerPos);
            parcel.setDataPosition(pos);
        }
        this.currentField = fieldId;
        fieldPositions.put(fieldId, parcel.dataPosition());
        // This placeholder length is overwritten when the next field starts.
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }

    public FieldParcel(Parcel parcel, int start, int end, String prefix, ParcelCache read, ParcelCache write, ParcelCache create) {
        super(read, write, create);
        this.parcel = parcel;
        this.startPosition = start;
        this.endPosition = end;
        this.position = start;
        this.prefix = prefix;
    }
}
