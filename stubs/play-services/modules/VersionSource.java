// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package modules;

import android.content.Context;

/** Tells the versions of a module that are on the device and in the remote service. */
public interface VersionSource {
    int getLocalVersion(Context context, String moduleId);

    int getRemoteVersion(Context context, String moduleId, boolean allowUpdate);
}
