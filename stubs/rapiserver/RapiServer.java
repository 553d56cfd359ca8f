/*
 * Stand-in for the app's own server, which can't be had here. Serves on 127.0.0.1 (port 8089 by
 * default) what the app asks of serverUrl and baseServerUrl: POST /rapi.php (gzip or plain JSON RPC
 * in the {errorCode, elapsed, data} envelope, and raw picture uploads marked by an Uploadguid
 * header), GET /downloads/<path>, the model icons under /icons/, /visit.php, and plain pages for
 * /recharge.php, /share.php, /share/... and /buy/... (a billing stand-in: nothing can be paid here).
 * State lives in memory (Backend); uploads go to a data folder on disk.
 * Run alone: java -cp <classes>:<jackson jars> rapiserver.RapiServer [port]
 * (-Drapiserver.raw=<raw folder>, default src/main/res/raw; -Drapiserver.data=<upload folder>).
 */
package rapiserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static rapiserver.Backend.M;

public final class RapiServer {

    static final int DEFAULT_PORT = 8089;
    static final int MAX_BODY = 20 << 20;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;
    private final File dataDir;
    private final boolean tempData; // dataDir was made by start() and goes away with stop()
    private final Map<String, byte[]> icons = new HashMap<>(); // "categories/<entry>" or "users/<entry>" -> bytes
    private final String url;
    private boolean verbose;

    private RapiServer(HttpServer http, File rawDir, File dataDir, boolean tempData) throws IOException {
        this.http = http;
        this.tempData = tempData;
        this.dataDir = dataDir.getCanonicalFile();
        this.url = "http://127.0.0.1:" + http.getAddress().getPort();
        backend = new Backend(url);
        SampleData.load(backend, rawDir, this.dataDir);
        readZip("categories/", new File(rawDir, "category_models_icons.zip"));
        readZip("users/", new File(rawDir, "user_models_icon.zip"));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "rapiserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts the server; rawDir and dataDir may be null (system properties, then defaults). */
    public static RapiServer start(int port, File rawDir, File dataDir) throws IOException {
        if (rawDir == null) rawDir = new File(System.getProperty("rapiserver.raw", "src/main/res/raw"));
        String dir = System.getProperty("rapiserver.data");
        boolean tempData = dataDir == null && dir == null;
        if (dataDir == null) dataDir = tempData ? Files.createTempDirectory("rapiserver").toFile() : new File(dir);
        dataDir.mkdirs();
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        RapiServer server = new RapiServer(http, rawDir, dataDir, tempData);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        if (tempData) {
            try (java.util.stream.Stream<Path> files = Files.walk(dataDir.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException ignored) {
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public static void main(String[] args) throws IOException {
        RapiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT, null, null);
        server.verbose = true;
        System.out.println("rapiserver listening on " + server.getUrl() + " (uploads in " + server.dataDir + ")");
    }

    private void readZip(String prefix, File zip) throws IOException {
        if (!zip.isFile()) {
            System.err.println("rapiserver: " + zip + " not found; its icons are not served");
            return;
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (!e.isDirectory()) icons.put(prefix + e.getName(), in.readAllBytes());
            }
        }
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (path.equals("/rapi.php") && ex.getRequestMethod().equals("POST")) rapi(ex);
            else if (get && path.startsWith("/downloads/")) download(ex, path.substring("/downloads/".length()));
            else if (get && path.startsWith("/icons/") && icons.containsKey(path.substring(7)))
                send(ex, 200, "image/png", icons.get(path.substring(7)));
            else if (get && path.equals("/visit.php")) visit(ex, query(ex));
            else if (get && path.equals("/recharge.php")) recharge(ex, query(ex));
            else if (get && path.equals("/share.php")) invite(ex, query(ex).getOrDefault("code", ""));
            else if (get && path.startsWith("/share/")) share(ex, path.substring(7).split("/"));
            else if (get && path.startsWith("/buy/")) buy(ex, path.substring(5).split("/"));
            else page(ex, 404, "Not found", "Nothing is served at " + path + ".");
        } catch (Exception e) {
            System.err.println("rapiserver: " + ex.getRequestURI() + ": " + e);
            try {
                page(ex, 500, "Server error", e.toString());
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void rapi(HttpExchange ex) throws IOException {
        byte[] body = readLimited(ex.getRequestBody());
        String guid = ex.getRequestHeaders().getFirst("Uploadguid");
        if (guid != null) {
            upload(ex, guid, body);
            return;
        }
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b)
            body = readLimited(new GZIPInputStream(new ByteArrayInputStream(body)));
        JsonNode req;
        try {
            req = M.readTree(body);
        } catch (IOException e) {
            req = null;
        }
        ObjectNode reply;
        if (req == null || !req.isObject()) {
            reply = M.createObjectNode().put("errorCode", 1).put("elapsed", 0.0);
            reply.putObject("data").put("message", "the body is not a JSON object");
        } else {
            reply = backend.call(req);
        }
        if (verbose) System.out.println("rapi " + (req == null ? "?" : req.path("entity").asText() + "/" + req.path("method").asText()) + " -> " + reply.get("errorCode"));
        send(ex, 200, "application/json; charset=utf-8", M.writeValueAsBytes(reply));
    }

    /** Stores the raw body at a new unique path; replies a bare {path}. */
    private void upload(HttpExchange ex, String guid, byte[] body) throws IOException {
        if (backend.userForToken(ex.getRequestHeaders().getFirst("Wauthtoken")) == null) {
            ObjectNode reply = M.createObjectNode().put("errorCode", 4).put("message", "an upload needs a valid Wauthtoken");
            send(ex, 403, "application/json; charset=utf-8", M.writeValueAsBytes(reply));
            return;
        }
        String name = guid.replaceAll("[^A-Za-z0-9._-]", "_").replaceAll("^\\.+", "");
        if (name.isEmpty()) name = "file";
        String path = "uploads/" + UUID.randomUUID() + "/" + (name.length() > 80 ? name.substring(name.length() - 80) : name);
        File file = new File(dataDir, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        if (verbose) System.out.println("upload " + path + " (" + body.length + " bytes)");
        send(ex, 200, "application/json; charset=utf-8", M.writeValueAsBytes(M.createObjectNode().put("path", path)));
    }

    private void download(HttpExchange ex, String relative) throws IOException {
        Path file = dataDir.toPath().resolve(relative).normalize();
        if (!file.startsWith(dataDir.toPath()) || !Files.isRegularFile(file)) {
            page(ex, 404, "Not found", "No file " + relative + ".");
            return;
        }
        String type = relative.endsWith(".gpx") ? "application/gpx+xml" : URLConnection.guessContentTypeFromName(relative);
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    // ---------------------------------------------------------------- plain GET pages

    private void visit(HttpExchange ex, Map<String, String> q) throws IOException {
        String target = q.getOrDefault("url", "");
        if (!target.startsWith("http://") && !target.startsWith("https://")) {
            page(ex, 400, "Bad link", "visit.php needs an http or https url.");
            return;
        }
        int clicks = backend.count("visit/" + target);
        System.out.println("rapiserver: visit " + target + " (click " + clicks + ", provider " + q.getOrDefault("provider", "") + ")");
        ex.getResponseHeaders().set("Location", target);
        send(ex, 302, "text/plain", new byte[0]);
    }

    private void recharge(HttpExchange ex, Map<String, String> q) throws IOException {
        String user = backend.userForToken(q.get("access_token"));
        String balance;
        synchronized (backend) {
            balance = user == null ? "You are not signed in." : "Your balance stays at " + backend.credits.getOrDefault(user, 0) + " credits.";
        }
        page(ex, 200, "Recharge credits", "Purchases are not available here: this server stands in for the app's billing, "
                + "so nothing can be bought and nothing is charged.", balance);
    }

    private void invite(HttpExchange ex, String code) throws IOException {
        String owner = backend.codeOwner(code);
        if (owner == null) {
            page(ex, 404, "Invitation", "The invite code \"" + code + "\" is not known.");
            return;
        }
        String nick;
        synchronized (backend) {
            nick = backend.users.get(owner).path("publicNick").asText();
        }
        page(ex, 200, "Invitation", (nick.isEmpty() ? "A friend" : nick) + " invites you.",
                "Enter the code " + code + " as promotional code in the app: you both get " + Backend.REFERRAL_BONUS + " credits.");
    }

    private void share(HttpExchange ex, String[] parts) throws IOException {
        synchronized (backend) {
            ObjectNode c = backend.detailFor(parts[0]);
            if (c == null) {
                page(ex, 404, "Not found", "No place " + parts[0] + ".");
                return;
            }
            String place = Backend.titleOf(c, "en");
            String where = String.format(java.util.Locale.ROOT, "%s, %s (%.5f, %.5f)", c.path("venue").path("address").asText(),
                    c.path("venue").path("city").asText(), c.get("gps").get("lat").asDouble(), c.get("gps").get("lon").asDouble());
            if (parts.length == 1) {
                page(ex, 200, place, c.path("translations").path("en").path("description").asText(c.path("description").asText()), where);
                return;
            }
            JsonNode user = backend.users.get(parts[1]);
            String nick = user == null ? parts[1] : user.path("publicNick").asText();
            if (parts.length == 2) {
                JsonNode p = backend.providers.getOrDefault(parts[0], Map.of()).get(parts[1]);
                if (p == null) {
                    page(ex, 404, place, nick + " has nothing at " + place + ".");
                    return;
                }
                page(ex, 200, Backend.titleOf(p, "en"), "With " + nick + " at " + place + ", " + where + ".",
                        "From " + p.path("schedule").path("startDate").asText("?") + " to " + p.path("schedule").path("endDate").asText("?") + ".");
                return;
            }
            JsonNode item = findItem(parts[1], parts[2]);
            if (item == null) {
                page(ex, 404, place, "No product " + parts[2] + " of " + nick + ".");
                return;
            }
            page(ex, 200, item.path("title").asText(), item.path("description").asText(),
                    "Offered by " + nick + " at " + place + " for " + item.path("price").asText() + " " + item.path("currency").asText() + ".");
        }
    }

    private void buy(HttpExchange ex, String[] parts) throws IOException {
        JsonNode item;
        synchronized (backend) {
            item = parts.length < 3 ? null : findItem(parts[1], parts[2]);
        }
        if (item == null) {
            page(ex, 404, "Buy", "This product is not known.");
            return;
        }
        page(ex, 200, "Buy " + item.path("title").asText(), "Price: " + item.path("price").asText() + " " + item.path("currency").asText() + ".",
                "Purchases are not available here: this server stands in for the app's billing, so the order stays unpaid.");
    }

    private JsonNode findItem(String user, String itemId) {
        for (JsonNode s : backend.services.getOrDefault(user, M.createArrayNode())) {
            if (s.path("item").path("id").asText().equals(itemId)) return s.get("item");
        }
        return null;
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readLimited(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > MAX_BODY) throw new IOException("body larger than " + MAX_BODY + " bytes");
        }
        return out.toByteArray();
    }

    private static void page(HttpExchange ex, int status, String title, String... paragraphs) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body>\n<h1>").append(escape(title)).append("</h1>\n");
        for (String p : paragraphs) html.append("<p>").append(escape(p)).append("</p>\n");
        html.append("</body></html>\n");
        send(ex, status, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
