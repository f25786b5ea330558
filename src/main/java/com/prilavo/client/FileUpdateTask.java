/*
 * Implements three FileUpdateManager callback interfaces in one object; each forwards to a static
 * handler and casts the two stored references to the types that handler needs. Primary and
 * secondary mean different things for each callback, so an instance only works for the callback
 * its constructor arguments fit.
 */
package com.prilavo.client;

import java.security.MessageDigest;

/** Dispatches FileUpdateManager callbacks to its static handlers. */
public final class FileUpdateTask implements FileUpdateManager.Work, FileUpdateManager.CopyProgress, FileUpdateManager.DownloadProgress {
    public final Object secondary;
    public final Object primary;
    public FileUpdateTask(Object primary, Object secondary) {
        this.primary = primary; this.secondary = secondary;
    }
    public FileUpdateTask(FileUpdateManager.DownloadTotals totals, FileUpdateManager.Entry entry) {
        // Here the totals go into secondary and the entry into primary, which is the layout
        // update(long) expects.
        this.secondary = totals; this.primary = entry;
    }
    @Override
    public Object run(Object input) {
        return FileUpdateManager.prepareEntry((FileUpdateManager) primary, (FileUpdateManager.DownloadTotals) secondary, (FileUpdateManager.Entry) input);
    }
    @Override
    public void update(long count) {
        FileUpdateManager.updateTotals((FileUpdateManager.DownloadTotals) secondary, (FileUpdateManager.Entry) primary, count);
    }
    @Override
    public void update(byte[] buffer, int count, long total) {
        // For this path primary must be a MessageDigest and secondary another DownloadProgress, or
        // the casts throw ClassCastException.
        FileUpdateManager.updateDigest((MessageDigest) primary, (FileUpdateManager.DownloadProgress) secondary, buffer, count, total);
    }
}
