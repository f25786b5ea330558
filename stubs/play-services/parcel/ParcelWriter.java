// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.List;

/**
 * Writes the tagged-field format: an object header (its id, then the object's size), then each
 * field's number and size before its value. A header int holds the size in its high half and the
 * field number in its low half; a size of 0xFFFF or more is written as 0xFFFF and follows as an int.
 * Typed values are handed on to the served SafeParcelWriter, which writes the same format.
 */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    public static int beginObjectHeader(Parcel dest, int id) {
        dest.writeInt(0xFFFF0000 | id);
        dest.writeInt(0);
        return dest.dataPosition();
    }

    public static void finishObjectHeader(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static void writeHeader(Parcel dest, int field, int size) {
        if (size >= 0xFFFF) {
            dest.writeInt(0xFFFF0000 | field);
            dest.writeInt(size);
        } else {
            dest.writeInt(size << 16 | field);
        }
    }

    public static void writeBinder(Parcel dest, int field, IBinder binder) {
        SafeParcelWriter.writeIBinder(dest, field, binder, false);
    }

    public static void writeParcelable(Parcel dest, int field, Parcelable value, int flags) {
        SafeParcelWriter.writeParcelable(dest, field, value, flags, false);
    }

    public static void writeString(Parcel dest, int field, String value) {
        SafeParcelWriter.writeString(dest, field, value, false);
    }

    public static void writeList(Parcel dest, int field, List value) {
        SafeParcelWriter.writeList(dest, field, value, false);
    }
}
