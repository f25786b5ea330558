/*
 * Tests FileUpdateManager against an in-memory map of served paths in place of the network.
 * serve() builds a signed catalog whose files each contain their own path as bytes and stores each
 * body under objects/ plus its SHA-256 hex. The manager's transport resolves URLs against that map
 * and throws FileNotFoundException for missing entries. The tests cover recovery of a pending
 * install, when a run may fall back to offline, first install, the minimum app version, catalog
 * verification, removal of retired files and the stored records that let a non-strict run skip
 * hashing.
 */
package com.prilavo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import dataserver.DataServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FileUpdateManager's rules, through an in-memory transport. */
@RunWith(RobolectricTestRunner.class)
public class FileUpdateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Keys are URL paths after /data/, such as manifest.json or objects/<hex digest>.
     */
    private final Map<String, byte[]> served = new HashMap<>();
    private File root;
    private File state;

    @Before
    public void folders() throws IOException {
        root = folder.newFolder("Data");
        state = folder.newFolder("DataState");
    }

    /**
     * Each call builds a fresh manager over the same root and state folders, so a later run sees
     * what earlier runs wrote.
     */
    private FileUpdateManager manager() throws IOException {
        FileUpdateManager.Listener listener = new FileUpdateManager.Listener() {
            @Override public void onProgress(FileUpdateManager.Progress progress) { }
            @Override public void onStage(String title, String detail) { }
            @Override public void onDownload(long done, long total) { }
            // Data counts as usable when the folder lists at least one entry; a missing folder
            // lists null and so counts as unusable.
            @Override public boolean isDataUsable(File dataDir) {
                String[] names = dataDir.list();
                return names != null && names.length > 0;
            }
        };
        // 95 is the installed app version that is compared with each catalog's minimumAppVersion.
        return new FileUpdateManager(root, state, new URL("http://127.0.0.1/data/"), PreloadActivity.PUBLIC_KEY,
                null, 95, listener, url -> {
                    byte[] body = served.get(url.getPath().substring("/data/".length()));
                    if (body == null) {
                        throw new FileNotFoundException(url.toString());
                    }
                    return new ByteArrayInputStream(body);
                });
    }

    private static String sha256(byte[] bytes) throws Exception {
        return FileUpdateManager.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * The envelope carries the catalog JSON as a base64 payload plus an SHA256withRSA signature
     * over those exact payload bytes.
     */
    private static JSONObject envelope(JSONObject catalog, PrivateKey key) throws Exception {
        byte[] payload = catalog.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload);
        return new JSONObject().put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
    }

    /**
     * Each entry gives the path, the hex digest and the size of the path's own UTF-8 bytes;
     * dataVersion is v plus the file count, so two paths give v2.
     */
    private static JSONObject catalog(int minimum, String... paths) throws Exception {
        JSONArray files = new JSONArray();
        for (String path : paths) {
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            files.put(new JSONObject().put("path", path).put("sha256", sha256(body)).put("size", body.length));
        }
        return new JSONObject().put("schemaVersion", 2).put("dataVersion", "v" + paths.length)
                .put("minimumAppVersion", minimum).put("files", files);
    }

    /** Serves a catalog whose files hold their own path as content. */
    private void serve(int minimum, String... paths) throws Exception {
        served.clear();
        for (String path : paths) {
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            served.put("objects/" + sha256(body), body);
        }
        // The manifest is signed with DataServer.projectKey(), which the manager accepts with
        // PreloadActivity.PUBLIC_KEY.
        served.put("manifest.json", envelope(catalog(minimum, paths), DataServer.projectKey()).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pendingInstallIsRecoveredBeforeTheCatalogIsRead() throws Exception {
        serve(1, "a.txt");
        // The signed manifest becomes pending.json and is then withdrawn from the server, so only
        // the pending install can put a.txt in place; with no catalog to read, the run returns
        // OFFLINE.
        Files.write(new File(state, "pending.json").toPath(), served.get("manifest.json"));
        served.remove("manifest.json");
        assertEquals(FileUpdateManager.Result.OFFLINE, manager().run(false, false));
        assertEquals("a.txt", read("a.txt"));
        assertFalse(new File(state, "pending.json").exists());
    }

    @Test
    public void offlineOnlyWithUsableDataAndANonStrictRun() throws Exception {
        // Nothing is served, so the catalog can't be fetched: two argument combinations propagate
        // the IOException and only run(true, false) falls back to OFFLINE.
        assertThrows(IOException.class, () -> manager().run(false, false));
        assertThrows(IOException.class, () -> manager().run(true, true));
        assertEquals(FileUpdateManager.Result.OFFLINE, manager().run(true, false));
    }

    @Test
    public void firstInstallCreatesTheMissingDataFolder() throws Exception {
        // Deleting the empty root checks that installation creates it.
        assertTrue(root.delete());
        serve(1, "a.txt");
        assertEquals(FileUpdateManager.Result.DATA_UPDATED, manager().run(false, false));
        assertEquals("a.txt", read("a.txt"));
    }

    @Test
    public void newerMinimumAppVersionAsksForTheStore() throws Exception {
        // 96 exceeds the app version 95, so the run stops with STORE_UPDATE_REQUIRED before
        // writing any file.
        serve(96, "a.txt");
        assertEquals(FileUpdateManager.Result.STORE_UPDATE_REQUIRED, manager().run(false, false));
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void verifyRefusesBadCatalogs() throws Exception {
        FileUpdateManager manager = manager();
        PrivateKey key = DataServer.projectKey();
        PrivateKey other = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        // Each row is the expected message followed by the catalog paths. Only the first row is
        // signed with a foreign key, so every later row reaches a path rule with a valid
        // signature.
        String[][] refused = {
                {"Firma del catalogo invalida", "a"},
                {"Ruta invalida", "../a"},
                {"Ruta invalida", "a\\b"},
                {"Archivo duplicado", "a", "a"},
                {"Colision de mayusculas en catalogo", "Dir/a", "dir/b"},
                {"Colision archivo/carpeta", "a", "a/b"},
                {"Colision archivo/carpeta", "a/b", "a"}};
        for (String[] row : refused) {
            String[] paths = Arrays.copyOfRange(row, 1, row.length);
            JSONObject envelope = envelope(catalog(1, paths), row == refused[0] ? other : key);
            IOException error = assertThrows(IOException.class, () -> manager.verify(envelope));
            // The joined paths label the assertion, naming the row that failed.
            assertEquals(String.join(",", paths), row[0], error.getMessage());
        }
        // a/b and a/c share a folder without colliding, so both entries are accepted.
        assertEquals(2, manager.verify(envelope(catalog(1, "a/b", "a/c"), key)).entries.size());
    }

    @Test
    public void retiredManagedFilesAreRemoved() throws Exception {
        serve(1, "keep.txt", "old.txt");
        assertEquals(FileUpdateManager.Result.DATA_UPDATED, manager().run(false, false));
        // mine.txt never appeared in a catalog, so the second run deletes only the retired old.txt
        // and leaves mine.txt in place.
        Files.write(new File(root, "mine.txt").toPath(), new byte[]{1});
        serve(1, "keep.txt");
        assertEquals(FileUpdateManager.Result.DATA_UPDATED, manager().run(true, false));
        assertFalse(new File(root, "old.txt").exists());
        assertTrue(new File(root, "keep.txt").exists());
        assertTrue(new File(root, "mine.txt").exists());
    }

    @Test
    public void storedRecordsLetANonStrictCheckSkipHashing() throws Exception {
        serve(1, "a.txt");
        manager().run(false, false);
        File file = new File(root, "a.txt");
        long modified = file.lastModified();
        // "x.txt" has the same 5 bytes as "a.txt", and the old modification time is restored, so
        // the stored record still matches. run(true, false) trusts it and reports UP_TO_DATE,
        // while run(true, true) hashes the file, finds the mismatch and downloads a.txt again.
        Files.write(file.toPath(), "x.txt".getBytes(StandardCharsets.UTF_8));
        file.setLastModified(modified);
        assertEquals(FileUpdateManager.Result.UP_TO_DATE, manager().run(true, false));
        assertEquals("x.txt", read("a.txt"));
        assertEquals(FileUpdateManager.Result.DATA_UPDATED, manager().run(true, true));
        assertEquals("a.txt", read("a.txt"));
    }
}
