/*
 * Forwards dialog dismissal to BetaReportDialog.onDismissed, so a static handler can be registered
 * where an OnDismissListener object is required.
 */
package com.prilavo.client;

import android.content.DialogInterface;

/** Listener delegating to BetaReportDialog.onDismissed. */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public final void onDismiss(DialogInterface dialog) {
        BetaReportDialog.onDismissed(dialog);
    }
}
