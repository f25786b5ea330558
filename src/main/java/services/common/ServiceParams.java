/*
 * Parcelable bundle of three version ints, a start and an end time in milliseconds, two strings
 * and two more ints. writeToParcel flattens them into nine numbered fields in constructor order.
 */
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.IndexedCreator;
import parcel.ParcelWriter;

public final class ServiceParams extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ServiceParams> CREATOR = new IndexedCreator(27);
    public final long endTimeMillis;
    public final int major;
    public final String name;
    public final int count;
    public final int minor;
    public final int patch;
    public final int sequence;
    public final long startTimeMillis;
    public final String tag;

    /**
     * Constructor parameter order matches the parcel's field numbers 1 to 9.
     */
    public ServiceParams(int major, int minor, int patch, long startTimeMillis, long endTimeMillis, String name, String tag, int sequence, int count) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.startTimeMillis = startTimeMillis;
        this.endTimeMillis = endTimeMillis;
        this.name = name;
        this.tag = tag;
        this.sequence = sequence;
        this.count = count;
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest, 20293);
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.major);
        ParcelWriter.writeHeader(dest, 2, 4);
        dest.writeInt(this.minor);
        ParcelWriter.writeHeader(dest, 3, 4);
        dest.writeInt(this.patch);
        // Long fields use a header of size 8 and int fields a header of size 4; each size must
        // match the value written right after it.
        ParcelWriter.writeHeader(dest, 4, 8);
        dest.writeLong(this.startTimeMillis);
        ParcelWriter.writeHeader(dest, 5, 8);
        dest.writeLong(this.endTimeMillis);
        // Strings carry their own header through writeString, so no separate writeHeader call
        // comes before them.
        ParcelWriter.writeString(dest, 6, this.name);
        ParcelWriter.writeString(dest, 7, this.tag);
        ParcelWriter.writeHeader(dest, 8, 4);
        dest.writeInt(this.sequence);
        ParcelWriter.writeHeader(dest, 9, 4);
        dest.writeInt(this.count);
        // Closes the object with the start offset from beginObjectHeader, so any write placed
        // after this call falls outside the object.
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
