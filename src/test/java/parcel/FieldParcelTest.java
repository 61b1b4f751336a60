/*
 * Writes a Parcel with fields 1, 2 and 3 and reads it back through a second FieldParcel over the
 * same rewound parcel. Seeking by id leaves the parcel's data position on that field's payload,
 * and a child made there spans up to the reader's own position.
 */
package parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FieldParcelTest {

    /**
     * Field 2 holds a string and a long, so a child made after the string must still cover the
     * long.
     */
    static Parcel written() {
        Parcel parcel = Parcel.obtain();
        FieldParcel writer = new FieldParcel(parcel);
        writer.writeField(1);
        parcel.writeInt(7);
        writer.writeField(2);
        parcel.writeString("BTC");
        parcel.writeLong(42L);
        writer.writeField(3);
        parcel.writeInt(9);
        // Rewinding is needed because reads start from the current data position, which writing
        // left at the end.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test(timeout = 10000)
    public void fieldsAreFoundByIdAndAChildEndsWithItsField() {
        Parcel parcel = written();
        FieldParcel reader = new FieldParcel(parcel);
        assertTrue(reader.seekToField(2));
        assertEquals("BTC", parcel.readString());
        FieldParcel child = reader.createChild();
        assertEquals(parcel.dataPosition(), child.startPosition);
        assertEquals(reader.position, child.endPosition);
        assertEquals(42L, parcel.readLong());
        // After the long is read, the parcel sits exactly at the child's end, so the child covered
        // the rest of field 2.
        assertEquals(child.endPosition, parcel.dataPosition());
        assertTrue(reader.seekToField(3));
        assertEquals(9, parcel.readInt());
    }

    @Test(timeout = 10000)
    public void seekStopsAtAnIdThatSortsAfterTheTarget() {
        Parcel parcel = written();
        FieldParcel reader = new FieldParcel(parcel);
        // Before any seek, a child ends where the reader itself ends.
        assertEquals(reader.endPosition, reader.createChild().endPosition);
        assertTrue(reader.seekToField(1));
        assertEquals(7, parcel.readInt());
        assertTrue(reader.seekToField(2));
        // Once field 2 has been reached, field 1 lies behind it, so this seek reports false
        // instead of going back.
        assertFalse(reader.seekToField(1));
    }
}
