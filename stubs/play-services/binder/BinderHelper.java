// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package binder;

public final class BinderHelper {
    public static int flags = 0;

    private BinderHelper() {
    }
}
