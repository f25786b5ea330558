/*
 * Carries a request for account access across processes as a versioned parcelable: an int version,
 * the binder of an account accessor, a ConnectionResult and two boolean flags. writeToParcel
 * flattens these five values into numbered fields. equals compares two requests by their
 * connection result and by the accessor that each binder resolves to.
 */
package services.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import creator.IndexedCreator;
import parcel.ParcelWriter;

public final class AccountAccessRequest extends AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountAccessRequest> CREATOR = new IndexedCreator(29);
    public final boolean allowRetry;
    /**
     * May be null; equals then treats this side's accessor as null.
     */
    public final IBinder accountAccessorBinder;
    public final boolean forceReauth;
    public final ConnectionResult connectionResult;
    public final int version;

    public AccountAccessRequest(int version, IBinder accountAccessorBinder, ConnectionResult connectionResult, boolean allowRetry, boolean forceReauth) {
        this.version = version;
        this.accountAccessorBinder = accountAccessorBinder;
        this.connectionResult = connectionResult;
        this.allowRetry = allowRetry;
        this.forceReauth = forceReauth;
    }

    @Override
    public final boolean equals(Object obj) {
        // Null is never equal, and the same reference is equal at once without reading any field.
        if (obj != null) {
            if (this != obj) {
                if (!(obj instanceof AccountAccessRequest)) {
                    return false;
                }

                AccountAccessRequest accountAccessRequest = (AccountAccessRequest) obj;
                // Only connectionResult and the accessor take part, so requests that differ only
                // in version, allowRetry or forceReauth compare equal. A null connectionResult on
                // this side throws here.
                if (!this.connectionResult.equals(accountAccessRequest.connectionResult)) {
                    return false;
                }
                AccountAccessor otherAccessor = null;
                IBinder binder = this.accountAccessorBinder;
                AccountAccessor accessor;
                // Each binder becomes an AccountAccessor. That is the in-process object when
                // queryLocalInterface with the accessor descriptor returns one, and otherwise a
                // new AccountAccessorProxy wrapping the binder.
                if (binder == null)
                    accessor = null;
                else {
                    int unused = AccountAccessorStub.DEFAULT_FLAGS;
                    IInterface local = binder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                    if (local instanceof AccountAccessor) {
                        accessor = (AccountAccessor) local;
                    } else {
                        accessor = new AccountAccessorProxy(binder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
                    }
                }

                // The other request's binder is resolved the same way, and otherAccessor stays
                // null when that binder is null.
                IBinder otherBinder = accountAccessRequest.accountAccessorBinder;
                if (otherBinder != null) {
                    int unused = AccountAccessorStub.DEFAULT_FLAGS;
                    IInterface otherLocal = otherBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
                    if (otherLocal instanceof AccountAccessor) {
                        otherAccessor = (AccountAccessor) otherLocal;
                    } else {
                        otherAccessor = new AccountAccessorProxy(otherBinder, "com.google.android.gms.common.internal.IAccountAccessor", 1);
                    }
                }

                if (!Checks.equal(accessor, otherAccessor)) {
                    return false;
                }

            }
            return true;

        }
        return false;
    }

    @Override 
    public final void writeToParcel(Parcel dest, int flags) {
        // The start offset returned here must be handed to finishObjectHeader after the last
        // field, so every field write sits between the two calls.
        int start = ParcelWriter.beginObjectHeader(dest, 20293);
        // Each value is tagged with its field number; an int goes as a header with size 4 followed
        // by the raw int.
        ParcelWriter.writeHeader(dest, 1, 4);
        dest.writeInt(this.version);
        ParcelWriter.writeBinder(dest, 2, this.accountAccessorBinder);
        ParcelWriter.writeParcelable(dest, 3, this.connectionResult, flags);
        ParcelWriter.writeHeader(dest, 4, 4);
        // Booleans are written as ints, 1 for true and 0 for false.
        dest.writeInt(this.allowRetry ? 1 : 0);
        ParcelWriter.writeHeader(dest, 5, 4);
        dest.writeInt(this.forceReauth ? 1 : 0);
        ParcelWriter.finishObjectHeader(dest, start);
    }
}
