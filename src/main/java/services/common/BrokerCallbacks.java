package services.common;

import binder.BinderStub;

/** The binder on which the service broker answers a getServiceFromBroker request. */
public abstract class BrokerCallbacks extends BinderStub {
    public BrokerCallbacks() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }
}
