// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

/** Holds a flag set, as the suppliers of the boolean and string flag sets hand it on. */
public final class FlagSetHolder {
    public final Object h;

    FlagSetHolder(Object flagSet) {
        h = flagSet;
    }
}
