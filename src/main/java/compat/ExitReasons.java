package compat;

import android.app.ActivityManager;

import java.util.ArrayList;
import java.util.List;

/** Reads the exit records that Android R and later keep for one process of a package. */
public final class ExitReasons {
    private ExitReasons() {
    }

    public static List<Object> historical(ActivityManager activityManager, String packageName, int pid) {
        return new ArrayList<>(activityManager.getHistoricalProcessExitReasons(packageName, pid, 0));
    }
}
