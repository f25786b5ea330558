/*
 * Routes a click inside a dialog to one of two static handlers and passes the stored dialog with
 * the clicked view.
 */
package com.prilavo.client;

import android.app.Dialog;
import android.view.View;

/** Click listener for dialog lambdas. */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    public final Dialog dialog;
    public DialogClickListener(Dialog dialog, int kind) {
        this.kind = kind; this.dialog = dialog;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: BetaReportDialog.dismissDialog(dialog, view); break;
            // Any kind other than 0, negatives included, goes to the main activity's dialog
            // handler.
            default: MuMainNativeActivity.onDialogViewClick(dialog, view); break;
        }
    }
}
