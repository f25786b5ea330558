/*
 * Moves service data through the tagged-field parcel format. writeRequest opens an object header,
 * writes each ServiceRequest field under its id and closes the header. createFromParcel reads
 * fields by id until the end position that the header gives, skips unknown ids and builds a
 * StatusInfo from the collected ints.
 */
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import parcel.ParcelWriter;

/** Reads a StatusInfo back (kind 0) and writes a ServiceRequest, in the tagged-field format. */
public final class RequestCreator implements Parcelable.Creator<StatusInfo> {
    public final int kind;

    public RequestCreator(int kind) {
        this.kind = kind;
    }

    public static void writeRequest(ServiceRequest request, Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest, 20293);
        // Fields 1 and 2 are ints, each written as a header declaring 4 bytes and then the value;
        // field 3 is the package string.
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(request.version);
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(request.serviceId);
        ParcelWriter.writeString(dest, 3, request.callingPackage);
        ParcelWriter.finishObjectHeader(dest, start);
    }

    @Override
    public StatusInfo createFromParcel(Parcel source) {
        int end = SafeParcelReader.validateObjectHeader(source);
        int[] values = new int[6];
        while (source.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(source);
            int field = SafeParcelReader.getFieldId(header);
            // Ids below 6 fill values, so an absent field reads as 0, which is false for the two
            // boolean slots 2 and 3; larger ids are skipped.
            if (field < values.length) {
                values[field] = SafeParcelReader.readInt(source, header);
            } else {
                SafeParcelReader.skipUnknownField(source, header);
            }
        }
        SafeParcelReader.ensureAtEnd(source, end);
        return new StatusInfo(values[1], values[2] != 0, values[3] != 0, values[4], values[5]);
    }

    @Override
    public StatusInfo[] newArray(int size) {
        return new StatusInfo[size];
    }
}
