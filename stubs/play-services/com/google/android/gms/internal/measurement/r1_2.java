// Stand-in for the measurement service's flag store (not rebuilt): each flag answers the default
// that its caller gives.
package com.google.android.gms.internal.measurement;

/** A flag set; its flags are read through their own classes. */
public final class r1_2 {
}
