/*
 * Completion callback that hands each finished entry to FileUpdateManager to be discarded.
 */
package com.prilavo.client;

/** Callback for FileUpdateManager.Completed. */
public final class CompletionCallback implements FileUpdateManager.Completed {
    @Override
    public final void accept(Object entry) {
        FileUpdateManager.discardEntry((FileUpdateManager.Entry) entry);
    }
}
