package services.common;

import com.google.android.gms.common.ConnectionResult;

public final class ResolvableException extends Exception {
    public final ConnectionResult resolution;

    public ResolvableException(ConnectionResult status) {
        // Requires a nonzero error code and a non-null resolution. A null status throws on
        // getErrorCode before the check runs.
        Checks.checkArgument("ResolvableConnectionException can only be created with a connection result containing a resolution.", status.getErrorCode() != 0 && status.getResolution() != null);
        this.resolution = status;
    }
}
