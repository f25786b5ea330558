/*
 * Runs one of three static BetaReportDialog actions, picked by the index given at construction.
 */
package com.prilavo.client;

/** Runnable that dispatches BetaReportDialog actions by index. */
public final class BetaReportAction implements Runnable {
    public final int index;
    public BetaReportAction(int index) { this.index = index; }
    @Override
    public final void run() {
        switch (index) {
            case 0: BetaReportDialog.dismissShownDialog(); break;
            case 1: BetaReportDialog.sendInfo(); break;
            // Every index other than 0 and 1, negatives included, falls through to hiding the
            // dialog for capture.
            default: BetaReportDialog.hideForCapture(); break;
        }
    }
}
