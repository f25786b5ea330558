/*
 * Wraps a remote binder as an AccountAccessor, passing binder, descriptor and kind to RemoteProxy.
 */
package services.common;

import android.os.IBinder;

import proxy.RemoteProxy;

public final class AccountAccessorProxy extends RemoteProxy implements AccountAccessor {
    public AccountAccessorProxy(IBinder remote, String descriptor, int kind) {
        super(remote, descriptor, kind);
    }
}
