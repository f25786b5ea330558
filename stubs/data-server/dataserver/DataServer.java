// Data-server stand-in (the game's data server is not rebuilt): serves one folder over HTTP on
// 127.0.0.1 the way FileUpdateManager reads it, with a signed catalog computed from the files.
package dataserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DataServer {
    /** The sample Data folder and the private key beside this file, from the project's root. */
    public static final File SAMPLE_DATA = new File("stubs/data-server/Data");
    private static final Path KEY = Paths.get("stubs/data-server/dataserver/data-server.key");

    private final HttpServer server;
    private final File folder;
    private final PrivateKey key;
    /** "Basic ..." that requests must carry, or null when no account is required. */
    public volatile String authorization;
    public volatile String dataVersion = "1";
    public volatile int minimumAppVersion = 1;
    /** Paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public DataServer(File folder, PrivateKey key) throws IOException {
        this.folder = folder;
        this.key = key;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/data/", this::handle);
        server.start();
    }

    public static PrivateKey projectKey() throws IOException, GeneralSecurityException {
        byte[] encoded = Base64.getDecoder().decode(new String(Files.readAllBytes(KEY), StandardCharsets.US_ASCII).trim());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/data/".length());
        requests.add(path);
        try {
            if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new byte[0]);
                return;
            }
            Map<String, Path> files = files();
            if (path.equals("manifest.json")) {
                send(exchange, 200, manifest(files).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("objects/")) {
                for (Path file : files.values()) {
                    if (sha256(file).equals(path.substring("objects/".length()))) {
                        send(exchange, 200, Files.readAllBytes(file));
                        return;
                    }
                }
            }
            send(exchange, 404, new byte[0]);
        } catch (GeneralSecurityException | JSONException error) {
            send(exchange, 500, new byte[0]);
        }
    }

    private Map<String, Path> files() throws IOException {
        Path root = folder.toPath();
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toMap(
                    file -> root.relativize(file).toString().replace(File.separatorChar, '/'), file -> file,
                    (first, second) -> first, LinkedHashMap::new));
        }
    }

    private String manifest(Map<String, Path> files) throws IOException, GeneralSecurityException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, Path> file : files.entrySet()) {
            entries.put(new JSONObject().put("path", file.getKey()).put("sha256", sha256(file.getValue()))
                    .put("size", Files.size(file.getValue())));
        }
        byte[] payload = new JSONObject().put("schemaVersion", 2).put("dataVersion", dataVersion)
                .put("minimumAppVersion", minimumAppVersion).put("files", entries).toString()
                .getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(payload);
        return new JSONObject().put("payload", Base64.getEncoder().encodeToString(payload))
                .put("signature", Base64.getEncoder().encodeToString(signature.sign())).toString();
    }

    private static String sha256(Path file) throws IOException, GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) {
            hex.append(String.format("%02x", value & 255));
        }
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
