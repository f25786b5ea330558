package services.common;

import android.os.IInterface;
import android.os.RemoteException;

/** Asks the remote side whether a connection is allowed. */
public interface ConnectionCheck extends IInterface {
    boolean isConnectionAllowed() throws RemoteException;
}
