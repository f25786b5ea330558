/*
 * Saves a graphics backend choice and its crash-recovery records in private shared preferences,
 * around a GraphicsBackendPolicy that holds the rules. The constructor loads saved state only when
 * the schema and build fingerprint match. It can then read the platform's recorded process exits
 * to settle a backend attempt left pending by the previous process, and it clears the pending mark
 * and saves. Each mutator changes a copy of the policy, commits the copy synchronously and only
 * then swaps it in. A failed save, or for most mutators a refused policy step, sets ready false,
 * and after that every query answers -1 or false.
 */
package com.prilavo.client;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.util.Log;

final class GraphicsBackendPreferences {
    /**
     * Preferences file name; reset clears this same file.
     */
    private static final String PREFS = "darkzmu_graphics_backend";
    private final SharedPreferences preferences;
    /**
     * Replaced only after a successful save, so it always matches what was last committed.
     */
    private GraphicsBackendPolicy state;
    /**
     * False after a failed initial save or a failed later step; nothing but the constructor sets
     * it true, so the instance stays disabled.
     */
    private boolean ready;

    public GraphicsBackendPreferences(Context context) {
        this(context, true);
    }

    public GraphicsBackendPreferences(Context context, boolean recoverExit) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        state = new GraphicsBackendPolicy();
        // Saved values are ignored unless schema is 1 and the stored fingerprint equals the
        // current build's, so a system update starts from a fresh policy.
        if (preferences.getInt("schema", 0) == 1
                && Build.FINGERPRINT.equals(preferences.getString("system", ""))) {
            state.preferred = preferences.getInt("preferred", -1);
            state.manualAngleGles = preferences.getBoolean("manual_angle_gles_v1", false);
            // Masks to three bits, one per backend index 0 to 2, the same layout as 1 << preferred
            // below.
            state.blocked = preferences.getInt("blocked", 0) & 7;
            // With no saved mask, the default is the preferred backend's bit, e.g. preferred 2
            // gives 1 << 2 = 4; an invalid preferred gives 0.
            state.approved = preferences.getInt("approved_v1",
                    GraphicsBackendPolicy.valid(state.preferred) ? 1 << state.preferred : 0)
                    & 7;
            state.pending = preferences.getInt("pending", -1);
            state.pendingPid = preferences.getInt("pid", 0);
            state.pendingSince = preferences.getLong("since", 0);
            state.gpuProfile = preferences.getInt("gpu_profile_v1", -1);
            // Values outside -1..1 are reset to -1.
            if (state.gpuProfile < -1 || state.gpuProfile > 1) {
                state.gpuProfile = -1;
            }
        }
        // Exit history is read only for a valid pending backend with a positive pid, and only from
        // API 30 (R), where getHistoricalProcessExitReasons exists.
        if (recoverExit && GraphicsBackendPolicy.valid(state.pending) && state.pendingPid > 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                ActivityManager activityManager =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    long now = System.currentTimeMillis();
                    for (ApplicationExitInfo exit : activityManager.getHistoricalProcessExitReasons(
                            context.getPackageName(), state.pendingPid, 0)) {
                        // Only records for the app's main process name count, and the loop stops
                        // at the first record the policy accepts; native crashes are flagged in
                        // the last argument.
                        if (context.getApplicationInfo().processName.equals(exit.getProcessName())
                                && state.recover(exit.getPid(), exit.getTimestamp(), now,
                                exit.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE)) {
                            break;
                        }
                    }
                }
            } catch (RuntimeException exception) {
                // A RuntimeException from the system service is logged and ignored, and the policy
                // stays as loaded.
                Log.w("MU.Graphics", "Previous exit evidence unavailable", exception);
            }
        }
        if (recoverExit) {
            // The pending mark is cleared and saved whether or not recovery matched, so the next
            // recovering constructor does not examine the same attempt again.
            state.clearPending();
            ready = save(state);
        } else {
            ready = true;
        }
    }

    public static boolean reset(Context context) {
        // commit writes synchronously and reports success; live instances keep their in-memory
        // state.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    private boolean save(GraphicsBackendPolicy next) {
        // commit rather than apply, so callers learn whether the write reached storage before the
        // new state is swapped in.
        return preferences.edit()
                .putInt("schema", 1)
                .putString("system", Build.FINGERPRINT)
                .putInt("preferred", next.preferred)
                .putInt("blocked", next.blocked)
                .putInt("approved_v1", next.approved)
                .putBoolean("manual_angle_gles_v1", next.manualAngleGles)
                .putInt("pending", next.pending)
                .putInt("pid", next.pendingPid)
                .putLong("since", next.pendingSince)
                .putInt("gpu_profile_v1", next.gpuProfile)
                .commit();
    }

    /**
     * Returns the preferred backend while the policy allows it, but backend 1 also needs the
     * manual request. Otherwise it returns 2 if that is selectable and either the GPU profile is 1
     * or bit 4 is approved. For example, preferred 1 without the request, profile 1 and 2
     * selectable gives 2.
     */
    public synchronized int selectedBackend() {
        if (!ready) {
            return -1;
        }
        if (state.selectable(state.preferred)
                && (state.preferred != 1 || state.manualAngleGlesRequested())) {
            return state.preferred;
        }
        if (state.selectable(2)
                && (state.gpuProfile == 1
                || (state.approved & 4) != 0)) {
            return 2;
        }
        return -1;
    }

    public synchronized boolean manualAngleGlesRequested() {
        return ready && state.manualAngleGlesRequested();
    }

    public synchronized boolean selectable(int backend) {
        return ready && state.selectable(backend);
    }

    public synchronized int gpuProfile() {
        return ready ? state.gpuProfile : -1;
    }

    public synchronized int next(int currentMain) {
        return ready ? state.next(currentMain) : -1;
    }

    /**
     * Saves the backend as pending with this pid and time before it is tried, so a crash during
     * the attempt is still on record for the next constructor.
     */
    public synchronized boolean begin(int backend) {
        if (!ready) {
            return false;
        }
        GraphicsBackendPolicy next = state.copy();
        if (!next.begin(backend, Process.myPid(), System.currentTimeMillis()) || !save(next)) {
            ready = false;
            return false;
        }
        state = next;
        return true;
    }

    public synchronized int nextStudy(int currentMain, boolean manualAngleGles) {
        return ready ? state.nextStudy(currentMain, manualAngleGles) : -1;
    }

    public synchronized boolean beginStudy(int backend, boolean manualAngleGles) {
        if (!ready) {
            return false;
        }
        GraphicsBackendPolicy next = state.copy();
        if (!next.beginStudy(backend, Process.myPid(), System.currentTimeMillis(),
                manualAngleGles) || !save(next)) {
            ready = false;
            return false;
        }
        state = next;
        return true;
    }

    /**
     * Uses the three-argument complete with false, unlike complete below, which uses the
     * two-argument form.
     */
    public synchronized boolean completeStudy(int backend, boolean completed) {
        if (!ready) {
            return false;
        }
        GraphicsBackendPolicy next = state.copy();
        if (!next.complete(backend, completed, false) || !save(next)) {
            ready = false;
            return false;
        }
        state = next;
        return true;
    }

    public synchronized boolean select(int backend) {
        if (!ready) {
            return false;
        }
        GraphicsBackendPolicy next = state.copy();
        // Unlike the other mutators, a refusal by the policy leaves ready unchanged; only a failed
        // save disables the instance.
        if (!next.select(backend)) {
            return false;
        }
        if (!save(next)) {
            ready = false;
            return false;
        }
        state = next;
        return true;
    }

    public synchronized boolean complete(int backend, boolean completed) {
        if (!ready) {
            return false;
        }
        GraphicsBackendPolicy next = state.copy();
        if (!next.complete(backend, completed) || !save(next)) {
            ready = false;
            return false;
        }
        state = next;
        return true;
    }

    public synchronized boolean detectGpu(boolean mali) {
        if (!ready) {
            return false;
        }
        GraphicsBackendPolicy next = state.copy();
        if (!next.detectGpu(mali) || !save(next)) {
            ready = false;
            return false;
        }
        state = next;
        return true;
    }
}
