package com.prilavo.client;

/**
 * Which graphics backend (0 to 2) the game may start with. Each backend has one bit in blocked
 * and one in approved. An attempt is pending from its begin until it completes or the next start
 * recovers its exit; a failed or natively crashed attempt blocks its backend.
 */
final class GraphicsBackendPolicy {
    int preferred = -1;
    boolean manualAngleGles;
    int blocked;
    int approved;
    int pending = -1;
    int pendingPid;
    long pendingSince;
    /** 1 a Mali GPU, 0 another GPU, -1 not known yet. */
    int gpuProfile = -1;

    static boolean valid(int backend) {
        return backend >= 0 && backend <= 2;
    }

    GraphicsBackendPolicy copy() {
        GraphicsBackendPolicy copy = new GraphicsBackendPolicy();
        copy.preferred = preferred;
        copy.manualAngleGles = manualAngleGles;
        copy.blocked = blocked;
        copy.approved = approved;
        copy.pending = pending;
        copy.pendingPid = pendingPid;
        copy.pendingSince = pendingSince;
        copy.gpuProfile = gpuProfile;
        return copy;
    }

    void clearPending() {
        pending = -1;
        pendingPid = 0;
        pendingSince = 0;
    }

    boolean selectable(int backend) {
        return valid(backend) && (blocked & 1 << backend) == 0;
    }

    boolean manualAngleGlesRequested() {
        return manualAngleGles;
    }

    /** The first selectable backend after currentMain, in order and wrapping around; -1 if none. */
    int next(int currentMain) {
        int start = valid(currentMain) ? currentMain : 2;
        for (int step = 1; step <= 3; step++) {
            int backend = (start + step) % 3;
            if (backend != currentMain && selectable(backend)) {
                return backend;
            }
        }
        return -1;
    }

    boolean begin(int backend, int pid, long now) {
        if (!selectable(backend)) {
            return false;
        }
        pending = backend;
        pendingPid = pid;
        pendingSince = now;
        return true;
    }

    /**
     * The first backend, other than currentMain, that is neither blocked nor approved yet; backend
     * 1 only with the manual ANGLE GLES request. -1 when nothing is left to try.
     */
    int nextStudy(int currentMain, boolean manualAngleGles) {
        for (int backend = 0; backend <= 2; backend++) {
            if (backend != currentMain && selectable(backend) && (approved & 1 << backend) == 0
                    && (backend != 1 || manualAngleGles)) {
                return backend;
            }
        }
        return -1;
    }

    boolean beginStudy(int backend, int pid, long now, boolean manualAngleGles) {
        return (backend != 1 || manualAngleGles) && begin(backend, pid, now);
    }

    boolean complete(int backend, boolean completed) {
        return complete(backend, completed, true);
    }

    /** Only the pending attempt completes; makePreferred is false for a study. */
    boolean complete(int backend, boolean completed, boolean makePreferred) {
        if (!valid(backend) || pending != backend) {
            return false;
        }
        if (completed) {
            approved |= 1 << backend;
            if (makePreferred) {
                preferred = backend;
            }
        } else {
            block(backend);
        }
        clearPending();
        return true;
    }

    boolean select(int backend) {
        if (!selectable(backend)) {
            return false;
        }
        preferred = backend;
        manualAngleGles = backend == 1;
        return true;
    }

    boolean detectGpu(boolean mali) {
        gpuProfile = mali ? 1 : 0;
        return true;
    }

    /**
     * Accepts only the pending attempt's own exit record: the same pid, not before the attempt
     * began and not in the future. A native crash blocks the attempt's backend.
     */
    boolean recover(int pid, long timestamp, long now, boolean nativeCrash) {
        if (!valid(pending) || pid != pendingPid || timestamp < pendingSince || timestamp > now) {
            return false;
        }
        if (nativeCrash) {
            block(pending);
        }
        return true;
    }

    private void block(int backend) {
        blocked |= 1 << backend;
        approved &= ~(1 << backend);
        if (preferred == backend) {
            preferred = -1;
        }
    }
}
