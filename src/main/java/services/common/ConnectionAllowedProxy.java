/*
 * Client proxy that asks a remote binder whether a connection is allowed, by sending a request as
 * transaction 7 and reading one int back.
 */
package services.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BinderHelper;
import proxy.RemoteProxy;

public final class ConnectionAllowedProxy extends RemoteProxy implements ConnectionCheck {
    public final boolean isConnectionAllowed() throws RemoteException {
        Parcel parcel = transactAndReply(obtainRequest(), 7);
        int unused = BinderHelper.flags;
        // Any nonzero reply int means allowed, and the reply is recycled once it has been read.
        boolean allowed = parcel.readInt() != 0;
        parcel.recycle();
        return allowed;
    }

    public ConnectionAllowedProxy(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor, kind);
    }
}
