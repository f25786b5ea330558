// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package parcelable;

import android.os.Parcelable;

public abstract class BaseParcelable implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}
