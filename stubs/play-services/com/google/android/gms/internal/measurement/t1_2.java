// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

/** Supplies the flag set u1_2. */
public final class t1_2 {
    public static final t1_2 k = new t1_2();
    public final FlagSetHolder h = new FlagSetHolder(new u1_2());

    private t1_2() {
    }
}
