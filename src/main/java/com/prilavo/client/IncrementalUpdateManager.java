/*
 * Keeps an installed Data folder in step with a remote JSON manifest, either by chaining
 * incremental patches from the recorded installed version to the latest one or by swapping in a
 * complete package. run fetches the manifest, reads the local version file, asks findPatchChain
 * for a route, falls back to applyFullPackage when there is none, and persists each reached
 * version with writeInstalledVersion, so a later run resumes from the last patch that succeeded.
 * Every payload passes through downloadAndVerify and then extractZip into a scratch folder under
 * workRoot, which finally blocks delete again. Patches save overwritten and deleted originals into
 * a backup folder that rollbackPatch restores from, while the full-package path parks the old Data
 * folder aside and puts it back on failure.
 */
package com.prilavo.client;

import android.app.Activity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a compact manifest and either applies patches from the exact
 * installed data version or installs a complete data package. Every payload
 * is size- and SHA-256-verified before use.
 */
final class IncrementalUpdateManager {
    /**
     * Hooks the manager calls while it works: onStage before each phase, onDownload after every
     * buffer written to disk, and isDataUsable as the last gate before a patch or full package is
     * accepted, where returning false sends the work down its restore path.
     */
    public interface Listener {
        void onStage(String title, String detail);

        /**
         * done is the running count of bytes written so far; total is the size promised by the
         * manifest, not the HTTP Content-Length.
         */
        void onDownload(long done, long total);

        /**
         * Receives the live Data folder after files were moved or copied into it; false is treated
         * exactly like an I/O failure.
         */
        boolean isDataUsable(File dataDir);
    }

    /**
     * Outcome returned by run; apart from an unreachable manifest in startup mode, problems
     * surface as IOException or JSONException rather than as a value.
     */
    public enum Result {
        UP_TO_DATE,
        DATA_UPDATED,
        APK_INSTALL_STARTED,
        STORE_UPDATE_REQUIRED,
        MANIFEST_UNAVAILABLE
    }

    /**
     * Package URLs listed in the manifest are resolved against this address, so the manifest may
     * give them as relative paths.
     */
    static final String MANIFEST_URL = "https://203.0.113.10:8080/updates/manifest.json";
    /**
     * Sentinel from readInstalledVersion when the version file is missing, malformed or blank;
     * findPatchChain refuses to start a chain from it.
     */
    static final String UNKNOWN_VERSION = "unknown";

    private static final String USER_AGENT = "MuMain-Android-Updater/1.0";
    /**
     * Stored in installRoot beside Data and replaced through a .tmp sibling by
     * writeInstalledVersion.
     */
    private static final String VERSION_FILE = ".mu_data_version.json";
    /**
     * 128 KiB (131072 bytes), shared by downloading, hashing, copying and unzipping.
     */
    private static final int BUFFER_SIZE = 128 * 1024;

    private final Activity activity;
    private final File installRoot;
    /**
     * Scratch area for downloads, extraction and backups; it sits under installRoot, next to the
     * live Data folder that renameTo moves work against.
     */
    private final File workRoot;
    private final Listener listener;
    /**
     * Complete Authorization header value, sent unchanged on manifest and package requests
     * whenever it is non-empty.
     */
    private final String basicAuth;
    /**
     * Base for resolveUrl; it is assigned at the start of run, so parsePackage can only work after
     * run has set it.
     */
    private URL manifestUrl;

    /**
     * Only stores references; nothing touches the disk until run creates workRoot.
     */
    public IncrementalUpdateManager(
            Activity activity,
            File installRoot,
            Listener listener,
            String basicAuth) {
        this.activity = activity;
        this.installRoot = installRoot;
        workRoot = new File(installRoot, "incremental_updates");
        this.listener = listener;
        this.basicAuth = basicAuth;
    }

    /**
     * allowStartupSideEffects true means manifest failures become MANIFEST_UNAVAILABLE, a legacy
     * version may stand in for an unknown one, equal versions return early and patches are tried;
     * false rethrows manifest errors and always installs the full package, even when the installed
     * version already matches.
     */
    public Result run(boolean allowStartupSideEffects)
            throws IOException, JSONException {
        listener.onStage("Checking for updates...", MANIFEST_URL);
        JSONObject manifest;
        try {
            // Assigned before the fetch so that any later resolveUrl call has its base.
            manifestUrl = new URL(MANIFEST_URL);
            manifest = readJson(manifestUrl);
        } catch (IOException | JSONException e) {
            if (!allowStartupSideEffects) {
                throw e;
            }
            return Result.MANIFEST_UNAVAILABLE;
        }
        // A missing schemaVersion reads as -1, so only manifests that state version 1 get past
        // here.
        if (manifest.optInt("schemaVersion", -1) != 1) {
            throw new IOException("Unsupported update manifest schema");
        }

        manifest.optJSONObject("application");
        // An absent field defaults to 0, which passes the check below.
        int minimumVersionCode = manifest.optInt("minimumAppVersion", 0);
        // A newer app build is required before data can be updated
        if (minimumVersionCode > 95) {
            return Result.STORE_UPDATE_REQUIRED;
        }

        // Must be non-blank after trimming, otherwise requireText throws IOException.
        String latestDataVersion = requireText(manifest, "latestDataVersion");
        String installedDataVersion = readInstalledVersion();
        // With no readable version file, the manifest's legacyDataVersion is taken as the
        // installed version so a patch chain can start from it; if that field is blank the value
        // stays unknown and the full package is used.
        if (allowStartupSideEffects && UNKNOWN_VERSION.equals(installedDataVersion)) {
            String legacyVersion = manifest.optString("legacyDataVersion", "").trim();
            if (!legacyVersion.isEmpty()) {
                installedDataVersion = legacyVersion;
            }
        }

        // This early return applies only in startup mode; otherwise the code below reinstalls.
        if (allowStartupSideEffects && latestDataVersion.equals(installedDataVersion)) {
            return Result.UP_TO_DATE;
        }

        // The work root is created only once an install is actually about to happen.
        ensureDirectory(workRoot);

        // Empty when there is no patches array, the installed version is unknown, or any link of
        // the route is missing.
        List<PackageInfo> patchChain = allowStartupSideEffects
                ? findPatchChain(
                    manifest.optJSONArray("patches"),
                    installedDataVersion,
                    latestDataVersion)
                : new ArrayList<>();
        // Example: installed unknown, latest 5 means an empty chain and unequal versions, so the
        // full package is installed; in non-startup mode the chain is always empty and this branch
        // is always taken.
        if (patchChain.isEmpty() && (!latestDataVersion.equals(installedDataVersion)
                || !allowStartupSideEffects)) {
            JSONObject fullPackage = manifest.optJSONObject("fullPackage");
            if (fullPackage == null) {
                throw new IOException("No incremental path or full package for "
                        + installedDataVersion + " -> " + latestDataVersion);
            }
            // fromVersion is null because a full package does not depend on what is installed.
            applyFullPackage(parsePackage(fullPackage, null, latestDataVersion));
            // Reached only after applyFullPackage returned, so the Data folder has already passed
            // isDataUsable.
            writeInstalledVersion(latestDataVersion);
            return Result.DATA_UPDATED;
        }

        // Each version is saved right after its patch, so if patch 3 of 4 fails the file names
        // patch 2's target and the next run starts from there.
        for (int i = 0; i < patchChain.size(); i++) {
            PackageInfo patch = patchChain.get(i);
            listener.onStage("Downloading update " + (i + 1) + "/" + patchChain.size(),
                    patch.fromVersion + " -> " + patch.toVersion);
            applyPatch(patch);
            writeInstalledVersion(patch.toVersion);
        }
        return patchChain.isEmpty() ? Result.UP_TO_DATE : Result.DATA_UPDATED;
    }

    /**
     * Downloads and unpacks the full zip into full_work/stage, requires a top-level Data folder in
     * any letter case, moves the current Data to full_work/Data.previous and the staged one into
     * installRoot/Data, using copies whenever renameTo fails.
     */
    private void applyFullPackage(PackageInfo packageInfo) throws IOException {
        listener.onStage("Downloading complete data package...", packageInfo.toVersion);
        File fullRoot = new File(workRoot, "full_work");
        // Deleting first removes anything an earlier interrupted run left behind.
        recreateDirectory(fullRoot);
        File zipFile = new File(fullRoot, "data-full.zip");
        downloadAndVerify(packageInfo, zipFile);

        File extractRoot = new File(fullRoot, "stage");
        ensureDirectory(extractRoot);
        extractZip(zipFile, extractRoot);

        // Case-insensitive, so a zip holding data or DATA is accepted.
        File stagedData = findChildIgnoreCase(extractRoot, "Data");
        if (stagedData == null || !stagedData.isDirectory()) {
            throw new IOException("Full package does not contain Data/");
        }

        // The live folder may have any case, but the installed result is always named Data.
        File currentData = findChildIgnoreCase(installRoot, "Data");
        File previousData = new File(fullRoot, "Data.previous");
        // Marks that the old data now sits in Data.previous and must be moved back if anything
        // below fails.
        boolean movedCurrentData = false;
        try {
            if (currentData != null && currentData.exists()) {
                if (!currentData.renameTo(previousData)) {
                    copyDirectory(currentData, previousData);
                    movedCurrentData = true;
                    deleteRecursively(currentData);
                }
                movedCurrentData = true;
            }
            File installedData = new File(installRoot, "Data");
            if (!stagedData.renameTo(installedData)) {
                copyDirectory(stagedData, installedData);
            }
            // The listener's verdict comes last, after the new folder is fully in place.
            if (!listener.isDataUsable(installedData)) {
                throw new IOException("Full package produced an incomplete Data folder");
            }
        } catch (IOException e) {
            // Removes the partly installed Data when the old folder was moved aside or none
            // existed, before the old one is brought back.
            if (movedCurrentData || currentData == null) deleteRecursivelyQuietly(new File(installRoot, "Data"));
            // Moves Data.previous back, or copies it when the rename does not succeed.
            if (movedCurrentData) {
                if (!previousData.renameTo(new File(installRoot, "Data"))) {
                    copyDirectory(previousData, new File(installRoot, "Data"));
                }
            }
            // Rethrowing keeps run from recording the new version.
            throw e;
        } finally {
            // Runs on success too, which also deletes Data.previous, the last copy of the old
            // data.
            deleteRecursivelyQuietly(fullRoot);
        }
    }

    /**
     * The patch zip must hold patch.json naming the same fromVersion and toVersion as the manifest
     * entry, plus a Data folder of new and changed files; deletedFiles lists paths to remove.
     * Files are copied over the live Data with originals saved under patch_work/backup, then
     * deletions run; any exception, including JSON errors, triggers rollbackPatch and leaves as an
     * IOException.
     */
    private void applyPatch(PackageInfo packageInfo)
            throws IOException, JSONException {
        File patchRoot = new File(workRoot, "patch_work");
        recreateDirectory(patchRoot);
        File zipFile = new File(patchRoot, "patch.zip");
        downloadAndVerify(packageInfo, zipFile);

        File extractRoot = new File(patchRoot, "stage");
        ensureDirectory(extractRoot);
        extractZip(zipFile, extractRoot);

        JSONObject patchJson = readLocalJson(new File(extractRoot, "patch.json"));
        // Rejects a zip whose own metadata names a different step than the manifest entry it was
        // downloaded for.
        if (!packageInfo.fromVersion.equals(requireText(patchJson, "fromVersion"))
                || !packageInfo.toVersion.equals(requireText(patchJson, "toVersion"))) {
            throw new IOException("patch.json version does not match update manifest");
        }

        // Exact-case lookup here, unlike the case-insensitive search used for full packages.
        File payloadData = new File(extractRoot, "Data");
        if (!payloadData.isDirectory()) {
            throw new IOException("Incremental ZIP does not contain Data/");
        }

        File currentData = findChildIgnoreCase(installRoot, "Data");
        if (currentData == null || !currentData.isDirectory()) {
            throw new IOException("Existing Data folder not found for incremental update");
        }

        File transaction = new File(patchRoot, "backup");
        ensureDirectory(transaction);
        // backedUpPaths records originals saved in the backup folder; createdPaths records files
        // that did not exist before and are deleted on rollback.
        ArrayList<String> backedUpPaths = new ArrayList<>();
        ArrayList<String> createdPaths = new ArrayList<>();
        try {
            // payloadData is passed twice: once as the root relative paths are measured from, once
            // as the folder the recursion starts in.
            backupAndCopyPayload(
                    payloadData,
                    payloadData,
                    currentData,
                    transaction,
                    backedUpPaths,
                    createdPaths);
            // Runs after the copy so it can reject paths the copy already replaced.
            backupAndDeleteEntries(
                    currentData,
                    transaction,
                    patchJson.optJSONArray("deletedFiles"),
                    backedUpPaths);
            if (!listener.isDataUsable(currentData)) {
                throw new IOException("Incremental patch produced an incomplete Data folder");
            }
        } catch (Exception e) {
            // Restores before rethrowing; if the restore itself throws, that exception leaves
            // instead of the original one.
            rollbackPatch(currentData, transaction, backedUpPaths, createdPaths);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new IOException("Failed to install incremental patch", e);
        } finally {
            // Deletes the scratch folder, backups included, whether the patch succeeded or not.
            deleteRecursivelyQuietly(patchRoot);
        }
    }

    /**
     * Walks from the installed version along the first patch whose from matches, until the target
     * is reached. Example: patches 1 to 2 and 2 to 3, installed 1, target 3 gives [1 to 2, 2 to
     * 3]. With patches 1 to 2 and 2 to 1 and target 3, version 1 is seen twice and an IOException
     * reports the cycle.
     */
    private List<PackageInfo> findPatchChain(
            JSONArray patches,
            String installedVersion,
            String targetVersion) throws IOException, JSONException {
        ArrayList<PackageInfo> chain = new ArrayList<>();
        if (patches == null || UNKNOWN_VERSION.equals(installedVersion)) {
            return chain;
        }

        String currentVersion = installedVersion;
        Set<String> visited = new HashSet<>();
        while (!targetVersion.equals(currentVersion)) {
            // Set.add returns false for a version already visited on this walk.
            if (!visited.add(currentVersion)) {
                throw new IOException("Update manifest contains a patch cycle at " + currentVersion);
            }
            PackageInfo selected = null;
            for (int i = 0; i < patches.length(); i++) {
                JSONObject entry = patches.getJSONObject(i);
                // If several entries share a from version, the first in the array wins.
                if (currentVersion.equals(entry.optString("from"))) {
                    selected = parsePackage(entry, currentVersion, requireText(entry, "to"));
                    break;
                }
            }
            if (selected == null) {
                // A fresh empty list discards the partial chain, telling run to fall back to the
                // full package.
                return new ArrayList<>();
            }
            chain.add(selected);
            currentVersion = selected.toVersion;
        }
        return chain;
    }

    /**
     * Validates url, sha256 and a positive size, then resolves url against the manifest address; a
     * missing size reads as -1 and is rejected.
     */
    private PackageInfo parsePackage(
            JSONObject json,
            String fromVersion,
            String toVersion) throws IOException {
        String url = requireText(json, "url");
        String sha256 = requireSha256(json);
        long size = json.optLong("size", -1L);
        if (size <= 0L) throw new IOException("Update package has invalid size: " + url);
        return new PackageInfo(resolveUrl(url), sha256, size, fromVersion, toVersion);
    }

    /**
     * Always throws, whatever JSON it receives.
     */
    private void installApplicationUpdate(JSONObject applicationUpdate) throws IOException {
        throw new IOException("Application updates must be installed from Google Play");
    }

    /**
     * Streams the package into destination, requiring a 2xx status, a Content-Length equal to the
     * manifest size when the server sends one, an equal byte count after copying and a matching
     * SHA-256; on a count or hash mismatch the file is deleted before throwing. The connection is
     * wrapped by Firebase Performance's instrument call.
     */
    private void downloadAndVerify(PackageInfo packageInfo, File destination)
        throws IOException {
        File parent = destination.getParentFile();
        if (parent != null) ensureDirectory(parent);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(packageInfo.url.openConnection());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            // Asks for uncompressed bytes so the received length and hash cover exactly the
            // payload the manifest describes.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (basicAuth != null && !basicAuth.isEmpty()) connection.setRequestProperty("Authorization", basicAuth);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " downloading " + packageInfo.url);
            }
            // Unknown length comes back as -1, so only positive values are compared.
            long advertised = connection.getContentLengthLong();
            if (advertised > 0L && advertised != packageInfo.size) {
                throw new IOException("Package size differs from manifest");
            }

            long copied = 0L;
            try (InputStream input = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
                OutputStream output = new BufferedOutputStream(new FileOutputStream(destination), BUFFER_SIZE)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    copied += read;
                    // Called once per buffer, at most 131072 bytes apart.
                    listener.onDownload(copied, packageInfo.size);
                }
            }
            // The try-with-resources has closed and flushed the file by now, so size and hash see
            // complete data.
            if (copied != packageInfo.size) {
                deleteRecursivelyQuietly(destination);
                throw new IOException("Downloaded package size differs from manifest");
            }
            String actual = sha256(destination);
            // Compared without case, although requireSha256 already lowercases the expected value.
            if (!actual.equalsIgnoreCase(packageInfo.sha256)) {
                deleteRecursivelyQuietly(destination);
                throw new IOException("SHA-256 verification failed for " + packageInfo.url);
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Fetches the manifest with caching disabled, reads the whole body as UTF-8 and parses it; a
     * non-2xx status throws before any body is read.
     */
    private JSONObject readJson(URL url) throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setUseCaches(false);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (basicAuth != null && !basicAuth.isEmpty()) connection.setRequestProperty("Authorization", basicAuth);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) throw new IOException("HTTP " + status + " loading update manifest");
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(readUtf8(input));
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A missing or non-regular file throws an IOException naming the file, which
     * readInstalledVersion turns into UNKNOWN_VERSION.
     */
    private JSONObject readLocalJson(File file) throws IOException, JSONException {
        if (!file.isFile()) throw new IOException("Missing " + file.getName());
        try (InputStream input = new FileInputStream(file)) {
            return new JSONObject(readUtf8(input));
        }
    }

    /**
     * Any failure, whether missing file, bad JSON or a blank installedVersion, maps to
     * UNKNOWN_VERSION instead of an exception.
     */
    private String readInstalledVersion() {
        File file = new File(installRoot, VERSION_FILE);
        try {
            return requireText(readLocalJson(file), "installedVersion");
        } catch (Exception ignored) {
            return UNKNOWN_VERSION;
        }
    }

    /**
     * Writes installedVersion and a millisecond timestamp to a .tmp file, then deletes the old
     * file and renames the new one into place.
     */
    private void writeInstalledVersion(String version) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("installedVersion", version);
            json.put("installedAt", System.currentTimeMillis());
        } catch (JSONException e) {
            throw new IOException("Unable to create local version state", e);
        }

        File target = new File(installRoot, VERSION_FILE);
        File temporary = new File(installRoot, VERSION_FILE + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary, false)) {
            // toString(2) gives indented JSON, encoded as UTF-8.
            output.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Unable to format local version state", e);
        }
        if (target.exists() && !target.delete()) {
            throw new IOException("Unable to replace local version state");
        }
        if (!temporary.renameTo(target)) {
            throw new IOException("Unable to commit local version state");
        }
    }

    /**
     * Buffers the entire stream in memory before decoding it as UTF-8.
     */
    private static String readUtf8(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Relative values such as patches/a.zip land in the manifest's directory; absolute URLs are
     * kept as given.
     */
    private URL resolveUrl(String value) throws MalformedURLException {
        return new URL(manifestUrl, value);
    }

    /**
     * Trims the value, so a missing field and a whitespace-only field are both rejected.
     */
    private static String requireText(JSONObject json, String field) throws IOException {
        String value = json.optString(field, "").trim();
        if (value.isEmpty()) throw new IOException("Missing update field: " + field);
        return value;
    }

    /**
     * Lowercased first, then it must be exactly 64 hex digits.
     */
    private static String requireSha256(JSONObject json) throws IOException {
        String value = requireText(json, "sha256").toLowerCase(Locale.US);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IOException("Invalid SHA-256 in update manifest");
        }
        return value;
    }

    /**
     * Hashes the file in 128 KiB chunks and formats each byte with value & 0xff so negative bytes
     * print as two hex digits, for example -1 becomes ff.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE)) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest()) {
                result.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Passes if the path already is a directory and fails if it exists as something else;
     * otherwise mkdirs runs, and a false return is tolerated when the directory exists afterwards.
     */
    private static void ensureDirectory(File directory) throws IOException {
        if (directory == null) throw new IOException("Directory is null");
        if (!directory.isDirectory()
                && (directory.exists() || !directory.mkdirs() && !directory.isDirectory())) {
            throw new IOException("Unable to create directory: " + directory);
        }
    }

    /**
     * Any old contents are removed before the empty directory is created again.
     */
    private static void recreateDirectory(File directory) throws IOException {
        deleteRecursively(directory);
        ensureDirectory(directory);
    }

    /**
     * Extracts every entry under destinationRoot after normalizing its name and checking that its
     * canonical path stays inside the root; the trailing separator stops a sibling such as stage2
     * from passing the prefix test.
     */
    private void extractZip(File zipFile, File destinationRoot) throws IOException {
        String canonicalRoot = destinationRoot.getCanonicalPath() + File.separator;
        try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE))) {
            ZipEntry entry;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((entry = input.getNextEntry()) != null) {
                String relativePath = normalizeRelativePath(entry.getName());
                // Names containing .. or consisting only of slashes and dots normalize to empty
                // and are skipped, for example ../x or a/../b.
                if (relativePath.isEmpty()) {
                    input.closeEntry();
                    continue;
                }
                File output = new File(destinationRoot, relativePath);
                if (!output.getCanonicalPath().startsWith(canonicalRoot)) {
                    throw new IOException("Invalid ZIP entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    ensureDirectory(output);
                } else {
                    // Parents are created for each file because zips may omit directory entries.
                    ensureDirectory(output.getParentFile());
                    try (OutputStream target = new BufferedOutputStream(
                            new FileOutputStream(output), BUFFER_SIZE)) {
                        int read;
                        while ((read = input.read(buffer)) != -1) target.write(buffer, 0, read);
                    }
                }
                // Positions the stream at the next entry.
                input.closeEntry();
            }
        }
    }

    /**
     * Recursively copies each payload file onto the matching live path, found case-insensitively,
     * so Maps/x.bmd in the payload overwrites an existing MAPS/X.bmd. An existing target is first
     * copied into transactionRoot and listed in backedUpPaths; a new one is listed in
     * createdPaths.
     */
    private void backupAndCopyPayload(
            File payloadRoot,
            File payloadCurrent,
            File dataRoot,
            File transactionRoot,
            List<String> backedUpPaths,
            List<String> createdPaths) throws IOException {
        File[] children = payloadCurrent.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, in which case nothing is
        // copied from this level.
        if (children == null) return;
        for (File sourceChild : children) {
            String relativePath = relativePath(payloadRoot, sourceChild);
            File targetChild = resolveCaseInsensitive(dataRoot, relativePath);
            if (sourceChild.isDirectory()) {
                ensureDirectory(targetChild);
                backupAndCopyPayload(
                        payloadRoot,
                        sourceChild,
                        dataRoot,
                        transactionRoot,
                        backedUpPaths,
                        createdPaths);
            } else {
                if (targetChild.exists()) {
                    // The backup keeps the payload's spelling of the path, which rollbackPatch
                    // uses to find it again.
                    copyFile(targetChild, new File(transactionRoot, relativePath));
                    backedUpPaths.add(relativePath);
                } else {
                    createdPaths.add(relativePath);
                }
                copyFile(sourceChild, targetChild);
            }
        }
    }

    /**
     * Entries may be written with or without a leading Data/, for example Data/Maps/old.att
     * becomes Maps/old.att; an entry that is just Data or contains .. normalizes to empty and is
     * rejected.
     */
    private void backupAndDeleteEntries(
            File dataRoot,
            File transactionRoot,
            JSONArray deletedFiles,
            List<String> backedUpPaths) throws IOException {
        if (deletedFiles == null) return;
        for (int i = 0; i < deletedFiles.length(); i++) {
            String raw = deletedFiles.optString(i);
            String relativePath = normalizeDataRelativePath(raw);
            if (relativePath.isEmpty()) {
                throw new IOException("Invalid deletedFiles entry");
            }
            // Also fires when deletedFiles names the same path twice, since the first deletion
            // adds it to backedUpPaths.
            if (backedUpPaths.contains(relativePath)) {
                throw new IOException("Patch replaces and deletes the same path: " + relativePath);
            }
            File target = resolveExistingCaseInsensitive(dataRoot, relativePath);
            // Paths already absent are skipped, so listing a file that is not present does not
            // fail the patch.
            if (target == null || !target.exists()) continue;
            File backupTarget = new File(transactionRoot, relativePath);
            // Directories are backed up whole before removal.
            if (target.isDirectory()) copyDirectory(target, backupTarget);
            else copyFile(target, backupTarget);
            if (!backedUpPaths.contains(relativePath)) backedUpPaths.add(relativePath);
            deleteRecursively(target);
        }
    }

    /**
     * Deletes every file the patch created, then for each backed-up path clears whatever is now
     * there and copies the saved directory or file back.
     */
    private void rollbackPatch(
            File dataRoot,
            File transactionRoot,
            List<String> backedUpPaths,
            List<String> createdPaths) throws IOException {
        for (String createdPath : createdPaths) {
            deleteRecursivelyQuietly(resolveExistingCaseInsensitive(dataRoot, createdPath));
        }
        for (String backedUpPath : backedUpPaths) {
            File source = new File(transactionRoot, backedUpPath);
            File target = resolveCaseInsensitive(dataRoot, backedUpPath);
            deleteRecursivelyQuietly(target);
            if (source.isDirectory()) {
                copyDirectory(source, target);
            } else if (source.isFile()) {
                copyFile(source, target);
            }
        }
    }

    /**
     * Recursively copies children under their own names, creating destination directories as it
     * goes.
     */
    private static void copyDirectory(File source, File destination) throws IOException {
        ensureDirectory(destination);
        File[] children = source.listFiles();
        if (children == null) return;
        for (File child : children) {
            File target = new File(destination, child.getName());
            if (child.isDirectory()) copyDirectory(child, target);
            else copyFile(child, target);
        }
    }

    /**
     * Creates the parent folder if needed and overwrites any existing destination file.
     */
    private static void copyFile(File source, File destination) throws IOException {
        ensureDirectory(destination.getParentFile());
        try (InputStream input = new BufferedInputStream(new FileInputStream(source), BUFFER_SIZE);
            OutputStream output = new BufferedOutputStream(new FileOutputStream(destination), BUFFER_SIZE)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
    }

    /**
     * Returns the first case-insensitive match in listFiles order, or null when parent is null,
     * not a directory, or has no match.
     */
    private static File findChildIgnoreCase(File parent, String name) {
        File[] children = parent == null ? null : parent.listFiles();
        if (children == null) return null;
        for (File child : children) {
            if (child.getName().equalsIgnoreCase(name)) return child;
        }
        return null;
    }

    /**
     * Walks each segment, reusing the existing entry's spelling where one matches and the given
     * spelling otherwise; with Data/MAPS present, Maps/New.bmd resolves to Data/MAPS/New.bmd. The
     * canonical check then rejects results outside parent.
     */
    private static File resolveCaseInsensitive(File parent, String relativePath)
            throws IOException {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized.isEmpty()) throw new IOException("Invalid empty update path");
        File result = parent;
        for (String part : normalized.split("/")) {
            File next = findChildIgnoreCase(result, part);
            result = next != null ? next : new File(result, part);
        }
        String parentCanonical = parent.getCanonicalPath() + File.separator;
        if (!result.getCanonicalPath().startsWith(parentCanonical)) {
            throw new IOException("Update path escapes Data: " + relativePath);
        }
        return result;
    }

    /**
     * Returns null as soon as any segment has no matching entry.
     */
    private static File resolveExistingCaseInsensitive(File parent, String relativePath) {
        String normalized = normalizeRelativePath(relativePath);
        if (normalized.isEmpty()) return null;
        File result = parent;
        for (String part : normalized.split("/")) {
            result = findChildIgnoreCase(result, part);
            if (result == null) return null;
        }
        return result;
    }

    /**
     * Strips one leading Data/ in any case, and turns Data alone into empty so the caller rejects
     * it.
     */
    private static String normalizeDataRelativePath(String value) {
        String normalized = normalizeRelativePath(value);
        if (normalized.equalsIgnoreCase("Data")) return "";
        if (normalized.regionMatches(true, 0, "Data/", 0, 5)) {
            return normalized.substring(5);
        }
        return normalized;
    }

    /**
     * Turns backslashes into slashes, drops leading slashes and empty or . segments, and returns
     * empty for any .. segment; a value such as \Data\.\Maps//a.bmd becomes Data/Maps/a.bmd.
     */
    private static String normalizeRelativePath(String value) {
        if (value == null) return "";
        String normalized = value.replace('\\', '/');
        while (normalized.startsWith("/")) normalized = normalized.substring(1);
        String[] parts = normalized.split("/");
        StringBuilder clean = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part)) continue;
            if ("..".equals(part)) return "";
            if (clean.length() > 0) clean.append('/');
            clean.append(part);
        }
        return clean.toString();
    }

    /**
     * Compares canonical paths, so a child resolving outside parent, including through a symbolic
     * link, throws; the result uses forward slashes.
     */
    private static String relativePath(File parent, File child) throws IOException {
        String parentPath = parent.getCanonicalPath();
        String childPath = child.getCanonicalPath();
        if (!childPath.startsWith(parentPath + File.separator)) {
            throw new IOException("File escapes payload root");
        }
        return childPath.substring(parentPath.length() + 1).replace(File.separatorChar, '/');
    }

    /**
     * Deletes children depth-first, and throws only when an entry still exists after delete fails.
     */
    private static void deleteRecursively(File target) throws IOException {
        if (target == null || !target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children != null) for (File child : children) deleteRecursively(child);
        }
        if (!target.delete() && target.exists()) {
            throw new IOException("Unable to delete: " + target);
        }
    }

    /**
     * Used for cleanup, where a failed delete must not replace the exception already being thrown.
     */
    private static void deleteRecursivelyQuietly(File target) {
        try {
            deleteRecursively(target);
        } catch (IOException ignored) {
        }
    }

    /**
     * Holds one downloadable package: resolved URL, lowercase hex SHA-256, positive size from
     * parsePackage, and the version step, with fromVersion null for a full package.
     */
    public static final class PackageInfo {
        final URL url;
        final String sha256;
        final long size;
        final String fromVersion;
        final String toVersion;

        public PackageInfo(URL url, String sha256, long size, String fromVersion, String toVersion) {
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.fromVersion = fromVersion;
            this.toVersion = toVersion;
        }
    }
}
