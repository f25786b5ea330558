package com.prilavo.client;

import java.net.HttpURLConnection;

final class NetworkHelpers {
    private NetworkHelpers() {
    }

    static final class MapHelper {
        private MapHelper() {
        }

        /** The length the server advertised, or -1 when it gave none. */
        static long contentLength(HttpURLConnection connection) {
            return connection.getContentLengthLong();
        }
    }
}
