/*
 * Api options keyed by one string and compared by value through Checks.equal; EMPTY wraps null.
 */
package services.common;

import com.google.android.gms.common.api.Api;

import java.util.Arrays;

public final class StringKey implements Api.ApiOptions {
    public static final StringKey EMPTY;
    public final String value;

    static {
        EMPTY = new StringKey(null);
    }

    public StringKey(String str) {
        this.value = str;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof StringKey)) {
            return false;
        }
        return Checks.equal(this.value, ((StringKey) obj).value);
    }

    @Override
    public final int hashCode() {
        // Hashes a one-element array, so a null value yields 31, as 31 * 1 + 0.
        return Arrays.hashCode(new Object[]{this.value});
    }
}
