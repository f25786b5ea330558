/*
 * Two static helpers: an equality test that accepts nulls, and an argument check that throws
 * IllegalArgumentException carrying the given message when the condition is false.
 */
package services.common;

import java.util.Objects;

public final class Checks {
    private Checks() {
    }

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
