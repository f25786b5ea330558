// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

/** Supplies the flag set r1_2. */
public final class q1_2 {
    public static final q1_2 k = new q1_2();
    public final FlagSetHolder h = new FlagSetHolder(new r1_2());

    private q1_2() {
    }
}
