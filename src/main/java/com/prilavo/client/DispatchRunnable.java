package com.prilavo.client;

/** Runnable that dispatches one-argument lambdas by kind. */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public DispatchRunnable(int kind, Object target) {
        this.kind = kind; this.target = target;
    }
    @Override
    public final void run() {
        // Kind 2, the end action of the preload banner's fade-out, is the only kind.
        PreloadCycler.applyCurrentImage((PreloadCycler) target);
    }
}
