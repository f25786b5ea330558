/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.prilavo.client;

import android.app.Application;

public final class MuApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
