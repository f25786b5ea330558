// Stand-in for Firebase Performance Monitoring's URL connection wrapper (a monitoring service
// that is not rebuilt): it hands back the connection it was given, unmeasured.
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
