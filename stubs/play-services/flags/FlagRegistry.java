// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package flags;

import java.util.ArrayList;
import java.util.List;

/** The flags known to the process. */
public final class FlagRegistry {
    public static final List<ValueSupplier> entries = new ArrayList<>();

    private FlagRegistry() {
    }
}
