// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package modules;

/** Which module version a policy picked: -1 the local one, 1 the remote one, 0 none. */
public final class ModuleChoice {
    public int localVersion;
    public int remoteVersion;
    public int selection;
}
