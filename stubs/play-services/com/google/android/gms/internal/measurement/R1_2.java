// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

public final class R1_2 {
    public static final f1_2 a = f1_2.a;

    private R1_2() {
    }
}
