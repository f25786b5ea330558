/*
 * Holds the version, service id and calling package sent to the service broker. Parceling goes
 * through RequestCreator.writeRequest, which writes them as fields 1, 2 and 3.
 */
package services.common;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

/** Asks the service broker for one service on behalf of a calling package. */
public final class ServiceRequest extends AbstractSafeParcelable {
    public final int version;
    public final int serviceId;
    public final String callingPackage;

    public ServiceRequest(int version, int serviceId, String callingPackage) {
        this.version = version;
        this.serviceId = serviceId;
        this.callingPackage = callingPackage;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        RequestCreator.writeRequest(this, dest, flags);
    }
}
