package services.common;

import connection.ConnectionStatus;

public final class ResolvableException extends Exception {
    public final ConnectionStatus resolution;

    public ResolvableException(ConnectionStatus status) {
        // Requires a nonzero statusCode and a non-null resolution. A null status throws on the
        // field access before the check runs.
        Checks.checkArgument("ResolvableConnectionException can only be created with a connection result containing a resolution.", status.statusCode != 0 && status.resolution != null);
        this.resolution = status;
    }
}
