// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

import flags.ValueSupplier;

/** Supplies the flag set read through R1_2. */
public final class P1_2 {
    public static final ValueSupplier k = () -> R1_2.a;

    private P1_2() {
    }
}
