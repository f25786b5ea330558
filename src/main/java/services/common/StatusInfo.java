/*
 * Parcelable status record of a status code, two booleans and two ints, flattened by writeToParcel
 * into fields 1 to 5.
 */
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import parcel.ParcelWriter;

public final class StatusInfo extends AbstractSafeParcelable {
    /**
     * Uses RequestCreator with argument 0, rather than the IndexedCreator that the sibling types
     * use.
     */
    public static final Parcelable.Creator<StatusInfo> CREATOR = new RequestCreator(0);
    public final boolean active;
    public final boolean enabled;
    public final int maxRetries;
    public final int priority;
    public final int statusCode;

    public StatusInfo(int statusCode, boolean enabled, boolean active, int priority, int maxRetries) {
        this.statusCode = statusCode;
        this.enabled = enabled;
        this.active = active;
        this.priority = priority;
        this.maxRetries = maxRetries;
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        // All five values are written as fixed-size ints, so each one takes a writeHeader call
        // with size 4 before the value.
        int start = ParcelWriter.beginObjectHeader(dest, 20293);
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.statusCode);
        ParcelWriter.writeHeader(dest, 2, 4);
        // enabled and active are written as ints, 1 for true and 0 for false.
        dest.writeInt(this.enabled ? 1 : 0);
        ParcelWriter.writeHeader(dest, 3, 4);
        dest.writeInt(this.active ? 1 : 0);
        ParcelWriter.writeHeader(dest, 4, 4);
        dest.writeInt(this.priority);
        ParcelWriter.writeHeader(dest, 5, 4);
        dest.writeInt(this.maxRetries);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
