/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on loopback that
 * answers the calls the app makes from the data files in stubs/server/data, and serves the files
 * of the nodes. See README.md for the wire format.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {

    private static final Map<String, String> CONTENT_TYPES = Map.of(
            "mp4", "video/mp4", "png", "image/png", "pdf", "application/pdf");

    private final File dataDir;
    private final Properties settings = new Properties();
    private final SecretKeySpec key;
    /** The tokens of the open sessions, and the email of each. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    private HttpServer server;

    /**
     * Serves the data of dataDir, whose server.properties gives the AES key string and the port.
     */
    public ApiServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        try (Reader reader = new FileReader(new File(dataDir, "server.properties"))) {
            settings.load(reader);
        }
        key = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest(settings.getProperty("aes.key").getBytes(StandardCharsets.UTF_8)), "AES");
    }

    /**
     * Listens on loopback at the port (0 picks a free one); returns the API's URL.
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::api);
        server.createContext("/files/", this::file);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/api";
    }

    public int configuredPort() {
        return Integer.parseInt(settings.getProperty("port"));
    }

    public void stop() {
        server.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JsonObject reply;
        try {
            switch (String.valueOf(params.get("method"))) {
                case "login":
                    reply = login(exchange.getRequestHeaders().getFirst("Authorization"));
                    break;
                case "recoverypassword":
                    reply = recoverPassword(params.get("email"));
                    break;
                case "logout":
                    reply = sessions.remove(String.valueOf(params.get("auth"))) != null
                            ? status(1, "You are logged out") : status(0, "Unknown session");
                    break;
                case "datasync":
                    reply = dataSync(params.get("auth"), params.get("timestamp"),
                            "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files");
                    break;
                default:
                    reply = status(0, "Unknown method");
            }
            JsonObject body = new JsonObject();
            body.addProperty("result", encrypt(reply.toString()));
            send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject login(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return status(0, "Credentials are missing");
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon < 0) {
            return status(0, "Credentials are malformed");
        }
        JsonObject user = findUser(credentials.substring(0, colon));
        if (user == null || !user.get("password").getAsString().equals(credentials.substring(colon + 1))) {
            return status(-1, "Wrong email or password");
        }
        if (user.has("suspended") && user.get("suspended").getAsBoolean()) {
            return status(2, "This account is suspended");
        }
        JsonObject data = user.getAsJsonObject("user").deepCopy();
        String token = UUID.randomUUID().toString();
        sessions.put(token, data.get("email").getAsString());
        data.addProperty("token", token);
        JsonObject reply = status(1, "Welcome");
        reply.add("data", data);
        return reply;
    }

    private JsonObject recoverPassword(String email) throws IOException {
        return email != null && findUser(email) != null
                ? status(1, "A link to reset your password was sent to " + email)
                : status(0, "No account uses the email " + email);
    }

    private JsonObject dataSync(String token, String timestamp, String rootPath) throws IOException {
        JsonObject data;
        if (token == null || !sessions.containsKey(token)) {
            data = status(0, "Unknown session");
        } else {
            long since = parseLong(timestamp);
            data = status(1, "Synced");
            data.addProperty("ts_server", String.valueOf(System.currentTimeMillis() / 1000));
            data.addProperty("rootpath", rootPath);
            JsonObject nodes = read("nodes.json").getAsJsonObject();
            for (String table : new String[]{"media", "training"}) {
                JsonArray changed = new JsonArray();
                for (JsonElement node : nodes.getAsJsonArray(table)) {
                    if (parseLong(node.getAsJsonObject().get("updated").getAsString()) > since) {
                        changed.add(node);
                    }
                }
                data.add(table, changed);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    private void file(HttpExchange exchange) throws IOException {
        File root = new File(dataDir, "files").getCanonicalFile();
        File file = new File(root, exchange.getRequestURI().getPath().substring("/files/".length())).getCanonicalFile();
        if (!file.isFile() || !file.toPath().startsWith(root.toPath())) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        send(exchange, 200, CONTENT_TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream"),
                Files.readAllBytes(file.toPath()));
    }

    private JsonObject findUser(String email) throws IOException {
        for (JsonElement user : read("users.json").getAsJsonArray()) {
            if (user.getAsJsonObject().getAsJsonObject("user").get("email").getAsString().equalsIgnoreCase(email)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonElement read(String name) throws IOException {
        try (Reader reader = new FileReader(new File(dataDir, name), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonElement.class);
        }
    }

    private static JsonObject status(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Base64 of a random 16-byte IV and the AES/CBC/PKCS5Padding cipher text. */
    private String encrypt(String json) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, out, 0, 16);
        System.arraycopy(encrypted, 0, out, 16, encrypted.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Runs the server on its configured port: ApiServer [data folder, stubs/server/data by default].
     */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        System.out.println("Server stand-in at " + server.start(server.configuredPort()));
    }
}
