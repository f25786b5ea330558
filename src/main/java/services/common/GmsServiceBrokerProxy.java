/*
 * Client-side proxy that sends a service request to a remote broker binder in one synchronous
 * transaction and exposes that binder through asBinder.
 */
package services.common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public final class GmsServiceBrokerProxy implements IInterface {
    public final IBinder remote;

    public GmsServiceBrokerProxy(IBinder remote) {
        this.remote = remote;
    }

    public final void getServiceFromBroker(BrokerCallbacks callbacks, ServiceRequest request) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The order is fixed: interface token, callbacks binder, the int 1, then the
                // request's own fields as written by RequestCreator.
                data.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                data.writeStrongBinder(callbacks);
                data.writeInt(1);
                RequestCreator.writeRequest(request, data, 0);
                // Transaction code 46 with flags 0 waits for the reply, and readException rethrows
                // any exception that the remote side wrote into it.
                this.remote.transact(46, data, reply, 0);
                reply.readException();
            } finally {
                // Both parcels are recycled even when the transaction throws.
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable undeclared) {
            // Lets a checked RemoteException escape a method that declares no exceptions.
            throw rethrowUnchecked(undeclared);
        }
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
