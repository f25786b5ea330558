// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

/** Supplies the flag set k1_2. */
public final class j1_2 {
    public static final j1_2 k = new j1_2();
    public final FlagSetHolder h = new FlagSetHolder(new k1_2());

    private j1_2() {
    }
}
