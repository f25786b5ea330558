/*
 * Routes a view click to one of two activity handlers, chosen by the integer kind fixed at
 * construction, and casts the stored activity to the type that handler expects.
 */
package com.prilavo.client;

import android.app.Activity;
import android.view.View;

/** Click listener that dispatches activity lambdas by kind. */
public final class ActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public ActivityClickListener(Activity activity, int kind) {
        this.kind = kind; this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: AccountActivity.handleSubmitClick((AccountActivity) activity, view); break;
            // Any kind other than 0 lands here, so the stored activity must then be a
            // MuMainNativeActivity or the cast throws ClassCastException.
            default: MuMainNativeActivity.onViewClick((MuMainNativeActivity) activity, view); break;
        }
    }
}
