package parcel;

import android.os.Parcel;
import android.util.SparseIntArray;

import cache.ParcelCache;

/**
 * Reads and writes length-prefixed fields in a shared Parcel. The reader covers startPosition up
 * to endPosition; the writer tracks where each field's header starts so its length can be patched
 * in later.
 */
public final class FieldParcel extends ParcelBase {

    public final int endPosition;
    public final SparseIntArray fieldPositions = new SparseIntArray();
    public final Parcel parcel;
    public final String prefix;
    public int currentField = -1;
    public int position;
    public int readFieldId = -1;
    public final int startPosition;

    public FieldParcel(Parcel parcel) {
        // Reads from the parcel's current position to the end of its data.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelCache(), new ParcelCache(), new ParcelCache());
    }

    @Override
    public final FieldParcel createChild() {
        Parcel parcel = this.parcel;
        int pos = parcel.dataPosition();
        int pos2 = this.position;
        // If no field has been read yet, the child runs to the parent's end. Otherwise it ends
        // where the current field ends, as computed in seekToField.
        if (pos2 == this.startPosition) {
            pos2 = this.endPosition;
        }
        return new FieldParcel(parcel, pos, pos2, this.prefix + "  ", this.primary, this.secondary, this.tertiary);
    }

    // Each field is stored as [length, id, payload]; skip forward field by field until the id is found.
    @Override
    public final boolean seekToField(int field) {
        while (this.position < this.endPosition) {
            int i5 = this.readFieldId;
            if (i5 == field) {
                return true;
            }
            // Ids are compared as decimal strings, so 10 sorts before 9. The scan stops early once
            // the last id read sorts after the target.
            if (String.valueOf(i5).compareTo(String.valueOf(field)) > 0) {
                return false;
            }
            int pos = this.position;
            Parcel parcel = this.parcel;
            parcel.setDataPosition(pos);
            int header = parcel.readInt();
            this.readFieldId = parcel.readInt();
            // The stored length counts from the field's first header int, so this lands on the
            // next field's header.
            this.position = header + this.position;
        }
        return this.readFieldId == field;
    }

    // Closes the previous field by writing its length, then starts a new one with a placeholder length.
    @Override
    public final void writeField(int fieldId) {
        int i2 = this.currentField;
        SparseIntArray sparseIntArray = this.fieldPositions;
        Parcel parcel = this.parcel;
        // currentField is -1 before the first call, so there is no earlier field to close.
        if (i2 >= 0) {
            int booleanPos = sparseIntArray.get(i2);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(booleanPos);
            // The length includes both header ints. For example, a header at 100 with 12 payload
            // bytes gets 20.
            parcel.writeInt(pos - booleanPos);
            parcel.setDataPosition(pos);
        }
        this.currentField = fieldId;
        sparseIntArray.put(fieldId, parcel.dataPosition());
        // The placeholder stays 0 until the next writeField call patches it.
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
