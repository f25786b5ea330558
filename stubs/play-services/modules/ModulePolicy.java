// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package modules;

import android.content.Context;

public interface ModulePolicy {
    ModuleChoice selectModule(Context context, String moduleId, VersionSource source);
}
