// Stand-in for part of the Play-services client library under the names that services.common uses;
// no registry serves it under these names.
package api;

/** Marks the options that an API is built with. */
public interface ApiOptions {
}
