// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

import flags.ValueSupplier;

/** Supplies the flag set read through f1_2. */
public final class d1_2 {
    public static final ValueSupplier k = () -> f1_2.a;

    private d1_2() {
    }
}
