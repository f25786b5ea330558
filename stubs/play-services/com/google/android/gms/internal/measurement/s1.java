// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

import flags.ValueSupplier;

public final class s1 {
    public static final ValueSupplier b = () -> "";

    private s1() {
    }
}
