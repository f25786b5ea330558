/*
 * Forwards a dialog's key events to BetaReportDialog.onBackKey, whose boolean result tells the
 * dialog whether the event was consumed.
 */
package com.prilavo.client;

import android.content.DialogInterface;
import android.view.KeyEvent;

/** Listener delegating to BetaReportDialog.onBackKey. */
public final class DialogKeyListener implements DialogInterface.OnKeyListener {
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return BetaReportDialog.onBackKey(dialog, keyCode, event);
    }
}
