// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package connection;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import parcelable.BaseParcelable;

/** The outcome of a connection: a status code and, where the user can fix it, a resolution. */
public final class ConnectionStatus extends BaseParcelable {
    public static final Parcelable.Creator<ConnectionStatus> CREATOR = new Parcelable.Creator<ConnectionStatus>() {
        @Override
        public ConnectionStatus createFromParcel(Parcel source) {
            return new ConnectionStatus(source.readInt(), PendingIntent.readPendingIntentOrNullFromParcel(source));
        }

        @Override
        public ConnectionStatus[] newArray(int size) {
            return new ConnectionStatus[size];
        }
    };
    public final int statusCode;
    public final PendingIntent resolution;

    public ConnectionStatus(int statusCode, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConnectionStatus && statusCode == ((ConnectionStatus) obj).statusCode
                && Objects.equals(resolution, ((ConnectionStatus) obj).resolution);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statusCode, resolution);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        PendingIntent.writePendingIntentOrNullToParcel(resolution, dest);
    }
}
