/*
 * Base for a callback that a ServiceClient tracks in its callbacks list until it is unregistered;
 * subclasses supply the connection-status handling and the completion check.
 */
package services.common;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.Objects;

public abstract class PendingCallback {
    public final int callbackId;
    public final ServiceClient client;
    public Boolean pendingResult;
    public final Bundle extras;
    public final ServiceClient originalClient;
    public boolean cancelled;

    public PendingCallback(ServiceClient serviceClient, int callbackId, Bundle extras) {
        Objects.requireNonNull(serviceClient);
        this.originalClient = serviceClient;
        this.client = serviceClient;
        // Starts as TRUE and becomes null through clearResult.
        this.pendingResult = Boolean.TRUE;
        this.cancelled = false;
        this.callbackId = callbackId;
        this.extras = extras;
    }

    /**
     * Clears the result under this object's lock, then removes itself under the list's lock. The
     * two locks are taken one after the other and never nested.
     */
    public final void unregister() {
        clearResult();
        synchronized (this.client.callbacks) {
            this.client.callbacks.remove(this);
        }
    }

    public final void clearResult() {
        synchronized (this) {
            this.pendingResult = null;
        }
    }

    public abstract void onConnectionStatus(ConnectionResult status);

    public abstract boolean isComplete();
}
