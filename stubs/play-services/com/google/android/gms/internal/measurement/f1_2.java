// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

import flags.ValueSupplier;

/** Makes flags by key; each one answers its default. */
public class f1_2 {
    public static final f1_2 a = new f1_2();

    public ValueSupplier i(String key, String defaultValue, int index) {
        return () -> defaultValue;
    }

    public ValueSupplier g(int index, long defaultValue, String key) {
        return () -> defaultValue;
    }
}
