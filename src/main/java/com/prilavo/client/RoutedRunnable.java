/*
 * Runs one of four static handlers chosen by kind and casts the two stored objects to that
 * handler's parameter types; kinds 0 and 1 serve the beta report page, and 2 passes text to the
 * main activity.
 */
package com.prilavo.client;

import android.app.Activity;
import android.net.Uri;

/** Runnable that dispatches two-argument lambdas by kind. */
public final class RoutedRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public RoutedRunnable(int kind, Object first, Object second) {
        this.kind = kind; this.first = first; this.second = second;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0: BetaReportDialog.openExternalFromPage((Activity) first, (Uri) second); break;
            case 1: BetaReportDialog.deliverToPage((String) first, (String) second); break;
            case 2: MuMainNativeActivity.handleText((MuMainNativeActivity) first, (String) second); break;
            // Every kind outside 0 to 2 lands here, so first must be a PreloadActivity and second
            // an Exception, or the casts throw.
            default: PreloadActivity.handleError((PreloadActivity) first, (Exception) second); break;
        }
    }
}
