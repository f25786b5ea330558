package services.common;

import android.os.IBinder;

import proxy.RemoteProxy;

public final class AccountAccessorProxy extends RemoteProxy implements AccountAccessor {
    public AccountAccessorProxy(IBinder iBinder, String str, int i) {
        super(iBinder, str, i);
    }
}
