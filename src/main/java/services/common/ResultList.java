/*
 * Versioned parcelable holding a list, written as field 1 for the version and field 2 for the
 * list.
 */
package services.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.IndexedCreator;
import parcel.ParcelWriter;

import java.util.List;

public final class ResultList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ResultList> CREATOR = new IndexedCreator(26);
    /**
     * Not final, unlike version, so the list reference can be replaced after construction.
     */
    public List items;
    public final int version;

    public ResultList(int version, List items) {
        this.version = version;
        this.items = items;
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        int start = ParcelWriter.beginObjectHeader(dest, 20293);
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.version);
        // The whole list goes through writeList as field 2, and null handling is left to
        // ParcelWriter.
        ParcelWriter.writeList(dest, 2, this.items);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
