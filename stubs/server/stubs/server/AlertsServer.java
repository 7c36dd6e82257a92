/*
 * Stand-in for the alerts server, which cannot be had here: a small in-memory server written from
 * the app's callers. It keeps registrations, watched locations, alert preferences, sample-alert
 * queues and received tips, and computes every reply from the request and that state. The alert
 * list is loaded from stubs/server/alerts.json at start (relative start/end times become absolute)
 * and can grow through addAlert. HTTPS on localhost:443 serves the REST API (https://<host>/api/v2/...)
 * and HTTP on localhost:80 the tip endpoint (http://<host>/pipmailsndr?...); both ports serve every
 * route. start() makes a self-signed localhost certificate under target/ and makes this JVM trust it.
 */
package stubs.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import javax.net.ssl.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlertsServer {
    /** Alerts this far (metres) outside their area are still sent. */
    public static final double NEAR_METERS = 10_000;
    private static final String OWNER_THREAD = "stubs.server.AlertsServer owner";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static AlertsServer instance;

    /** A received tip: the URL's query parameters (decoded) and the uploaded file, or null for a GET. */
    public static final class Tip {
        public final Map<String, String> params;
        public final byte[] attachment;
        Tip(Map<String, String> params, byte[] attachment) { this.params = params; this.attachment = attachment; }
    }

    private final List<JsonObject> alerts = new CopyOnWriteArrayList<>();
    private final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonObject>> watchedLocations = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> alertPreferences = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> sentAlerts = new ConcurrentHashMap<>();
    private final Map<String, Queue<JsonObject>> sampleQueues = new ConcurrentHashMap<>();
    private final List<Tip> tips = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "alerts-server");
        t.setDaemon(true);
        return t;
    });
    private Thread owner;

    // ---- public API ----------------------------------------------------------------------------

    /**
     * Starts the server once per JVM (HTTPS 443, HTTP 80; override with -Dstubs.server.httpsPort / httpPort) and returns it.
     * A copy of this class in another Robolectric sandbox takes the ports over, so one that lost them starts again.
     */
    public static synchronized AlertsServer start() {
        if (instance != null && instance.owner.isAlive()) return instance;
        AlertsServer s = new AlertsServer();
        try {
            releasePortsHeldByOtherCopies();
            s.loadAlerts(Paths.get(System.getProperty("stubs.server.alerts", System.getProperty("user.dir") + "/stubs/server/alerts.json")));
            SSLContext ssl = sslContext(keystore());
            SSLContext.setDefault(ssl);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            InetAddress loopback = InetAddress.getLoopbackAddress();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("stubs.server.httpsPort", 443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.servers.add(https);
            s.servers.add(HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("stubs.server.httpPort", 80)), 0));
            for (HttpServer server : s.servers) { server.createContext("/", s::handle); server.setExecutor(s.pool); }
            // The servers' dispatcher threads inherit "daemon" from the thread that starts them, so
            // a daemon owner thread starts them (a forgotten stop() does not keep the JVM alive),
            // then waits until stop() (or a copy from another class loader) interrupts it.
            CompletableFuture<Void> started = new CompletableFuture<>();
            s.owner = new Thread(() -> {
                try { s.servers.forEach(HttpServer::start); started.complete(null); } catch (RuntimeException e) { started.completeExceptionally(e); }
                try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException stopRequested) { s.stopServers(); }
            }, OWNER_THREAD);
            s.owner.setDaemon(true);
            s.owner.start();
            started.get();
            warmUpTls(https.getAddress().getPort());
        } catch (Exception e) {
            if (s.owner != null) s.owner.interrupt();
            s.stopServers();
            throw new IllegalStateException("alerts server stand-in failed to start: " + e, e);
        }
        return instance = s;
    }

    public void stop() {
        synchronized (AlertsServer.class) { if (instance == this) instance = null; }
        owner.interrupt();
        try { owner.join(5000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Adds an alert (AlertInfo JSON; starts_in_s / ends_in_s allowed) and returns its id. */
    public String addAlert(String alertJson) {
        JsonObject alert = normalise(JsonParser.parseString(alertJson).getAsJsonObject(), System.currentTimeMillis() / 1000);
        alerts.add(alert);
        return alert.get("id").getAsString();
    }

    /** Creates a registration with a chosen id (e.g. one preset as the app's mobile_id), if absent. */
    public JsonObject addRegistration(String id) { return registrations.computeIfAbsent(id, k -> new JsonObject()); }

    public List<JsonObject> alerts() { return Collections.unmodifiableList(alerts); }
    public Map<String, JsonObject> registrations() { return registrations; }
    public Map<String, Map<String, JsonObject>> watchedLocations() { return watchedLocations; }
    public Map<String, JsonObject> alertPreferences() { return alertPreferences; }
    public List<Tip> tips() { return Collections.unmodifiableList(tips); }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Alerts server stand-in on https://localhost/ and http://localhost/ (Ctrl-C stops)");
        Thread.currentThread().join();
    }

    // ---- routing -------------------------------------------------------------------------------

    private static final class HttpError extends RuntimeException {
        final int status;
        private static final long serialVersionUID = 1L;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Routes (same on both ports): /api/v2/mobile_registrations.json (POST), .../mobile_registrations/{reg}.json (PUT),
     * .../{reg}/alert_preferences (PUT or POST), .../{reg}/sample_alerts (POST), .../{reg}/watched_locations (POST) and
     * .../watched_locations/{loc} (PUT, DELETE), /api/v2/location_updates/{upd}.json (POST), /pipmailsndr (GET, POST),
     * /cap/{id}.xml and /images/{name}.png (any method).
     */
    private static final Pattern ROUTE = Pattern.compile(
            "/api/v2/(?:mobile_registrations(?:\\.json|/(?<reg>[^/]+?)(?:\\.json|/(?<sub>alert_preferences|sample_alerts|watched_locations)(?:\\.json)?(?:/(?<loc>[^/]+))?))"
            + "|location_updates/(?<upd>[^/]+)\\.json)|/pipmailsndr|/cap/(?<cap>[^/]+)\\.xml|/images/(?<img>[^/]+)\\.png");

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            int status = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            try {
                byte[] body = ex.getRequestBody().readAllBytes();
                String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
                Matcher m = ROUTE.matcher(path);
                if (!m.matches()) throw new HttpError(404, "no such endpoint: " + path);
                Object reply;
                if (path.equals("/pipmailsndr")) {
                    reply = tip(ex, method, body);
                    type = "text/plain; charset=utf-8";
                } else if (m.group("cap") != null) {
                    reply = cap(m.group("cap"));
                    type = "application/xml; charset=utf-8";
                } else if (m.group("img") != null) {
                    reply = images.computeIfAbsent(m.group("img"), AlertsServer::png);
                    type = "image/png";
                } else if (m.group("upd") != null) {
                    reply = locationUpdate(m.group("upd"), json(body));
                } else {
                    reply = api(method, path, m.group("reg"), m.group("sub"), m.group("loc"), body);
                }
                out = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                status = e instanceof HttpError ? ((HttpError) e).status : 500;
                type = "application/json; charset=utf-8";
                out = ("{\"error\":" + GSON.toJson(e instanceof HttpError ? e.getMessage() : e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        }
    }

    private Object api(String method, String path, String reg, String sub, String loc, byte[] body) {
        String route = method + " " + (sub == null ? "registration" : sub) + (loc == null ? "" : "/id");
        switch (route) {
            case "POST registration": {
                if (reg != null) break;
                String id = UUID.randomUUID().toString();
                registrations.put(id, json(body));
                return "{\"cookie\":\"" + id + "\"}";
            }
            case "PUT registration":
                if (reg == null) break;
                JsonObject fields = json(body), stored = registration(reg);
                fields.entrySet().forEach(e -> stored.add(e.getKey(), e.getValue()));
                return "{\"cookie\":\"" + reg + "\"}";
            case "PUT alert_preferences":
            case "POST alert_preferences":
                registration(reg);
                JsonObject prefs = json(body);
                alertPreferences.put(reg, prefs);
                return prefs;
            case "POST sample_alerts":
                sampleQueues.computeIfAbsent(reg, k -> new ConcurrentLinkedQueue<>()).add(sampleAlert(registration(reg)));
                return "{}";
            case "POST watched_locations": {
                registration(reg);
                String id = String.valueOf(counter.incrementAndGet());
                JsonObject location = watchedLocation(id, null, form(body));
                watchedLocations.computeIfAbsent(reg, k -> new ConcurrentHashMap<>()).put(id, location);
                return location;
            }
            case "PUT watched_locations/id": {
                JsonObject location = watchedLocation(loc, existingLocation(reg, loc), form(body));
                watchedLocations.get(reg).put(loc, location);
                return location;
            }
            case "DELETE watched_locations/id":
                existingLocation(reg, loc);
                return watchedLocations.get(reg).remove(loc);
            default:
        }
        throw new HttpError(405, method + " not supported on " + path);
    }

    // ---- endpoints -----------------------------------------------------------------------------

    private JsonObject registration(String id) {
        JsonObject reg = registrations.get(id);
        if (reg == null) throw new HttpError(404, "unknown registration " + id);
        return reg;
    }

    private JsonObject existingLocation(String reg, String loc) {
        registration(reg);
        JsonObject location = watchedLocations.getOrDefault(reg, Collections.emptyMap()).get(loc);
        if (location == null) throw new HttpError(404, "unknown watched location " + loc);
        return location;
    }

    private static JsonObject watchedLocation(String id, JsonObject old, Map<String, String> fields) {
        JsonObject location = new JsonObject();
        location.addProperty("id", id);
        for (String key : new String[] {"name", "category", "position"}) {
            String value = fields.containsKey(key) ? fields.get(key) : old != null && old.has(key) ? old.get(key).getAsString() : null;
            if (value == null && old == null && !key.equals("category")) throw new HttpError(400, "missing field " + key);
            if (value != null) location.addProperty(key, value);
        }
        return location;
    }

    private String locationUpdate(String regId, JsonObject request) {
        JsonObject registration = registration(regId);
        double[] point;
        try {
            String[] latLng = request.get("lat_lon").getAsString().split(",");
            point = new double[] {Double.parseDouble(latLng[0].trim()), Double.parseDouble(latLng[1].trim())};
        } catch (RuntimeException e) {
            throw new HttpError(400, "lat_lon must be \"lat,lng\"");
        }
        registration.add("location", request.get("lat_lon"));
        JsonElement onlyNew = request.get("return_only_new_alerts");
        boolean newOnly = onlyNew != null && onlyNew.isJsonPrimitive() && onlyNew.getAsString().equalsIgnoreCase("true");
        Set<String> sent = sentAlerts.computeIfAbsent(regId, k -> ConcurrentHashMap.newKeySet());
        JsonArray reply = new JsonArray();
        for (JsonObject alert : alerts) {
            boolean near = alert.getAsJsonArray("geometries").size() == 0 || Areas.distance(alert, point[0], point[1]) <= NEAR_METERS;
            String id = alert.get("id").getAsString();
            if (near && (sent.add(id) || !newOnly)) reply.add(alert.deepCopy());
        }
        Queue<JsonObject> samples = sampleQueues.getOrDefault(regId, new ArrayDeque<>());
        for (JsonObject sample; (sample = samples.poll()) != null; ) reply.add(sample);
        JsonObject result = new JsonObject();
        result.add("alerts", reply);
        return result.toString();
    }

    /** A test alert from agency "sample", in a 1 km circle around the registration's last location. */
    private JsonObject sampleAlert(JsonObject registration) {
        String where = registration.has("location") ? registration.get("location").getAsString() : "0,0";
        return normalise(JsonParser.parseString("{\"id\":\"sample-" + counter.incrementAndGet() + "\",\"title\":\"Sample alert\","
                + "\"body\":\"This sample alert checks that alerts reach this device.\",\"alert_type\":\"test\",\"severity\":\"low\","
                + "\"sound\":\"default\",\"classification\":\"test\",\"starts_in_s\":0,\"ends_in_s\":3600,\"enabled\":true,"
                + "\"override_mute\":false,\"agency\":{\"name\":\"sample\"},\"geometries\":[{\"type\":\"C\",\"shape_data\":"
                + GSON.toJson(where + ":1000") + "}]}").getAsJsonObject(), System.currentTimeMillis() / 1000);
    }

    private String tip(HttpExchange ex, String method, byte[] body) {
        Map<String, String> params = decodeParams(ex.getRequestURI().getRawQuery());
        byte[] attachment = null;
        if (method.equals("POST")) attachment = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), body);
        else if (!method.equals("GET")) throw new HttpError(405, method + " not supported");
        tips.add(new Tip(Collections.unmodifiableMap(params), attachment));
        return "OK";
    }

    /**
     * The first part's data, read as a multipart reader does: the part opens at the first
     * "--boundary" line (at the start or after a line break; text before it is preamble, and a
     * closing "--boundary--" opens none), its data runs from after its headers (the first blank
     * line) to the next "\r\n--boundary". A non-multipart POST body is taken whole.
     */
    private static byte[] multipartFile(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!b.find()) return body;
        byte[] delimiter = ("\r\n--" + b.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
        byte[] framed = new byte[body.length + 2];
        framed[0] = '\r';
        framed[1] = '\n';
        System.arraycopy(body, 0, framed, 2, body.length);
        int open = indexOf(framed, delimiter, 0);
        if (open < 0 || indexOf(framed, "--".getBytes(StandardCharsets.ISO_8859_1), open + delimiter.length) == open + delimiter.length)
            throw new HttpError(400, "multipart body without a part");
        int start = indexOf(framed, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), open);
        if (start < 0) throw new HttpError(400, "multipart body without part headers");
        start += 4;
        int end = indexOf(framed, delimiter, start);
        return Arrays.copyOfRange(framed, start, end < 0 ? framed.length : end);
    }

    private String cap(String alertId) {
        JsonObject alert = alerts.stream().filter(a -> a.get("id").getAsString().equals(alertId)).findFirst()
                .orElseThrow(() -> new HttpError(404, "unknown alert " + alertId));
        String description = text(alert, "title") + ": " + text(alert, "body") + " (CAP description)";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">"
                + "<identifier>" + xml(alertId) + "</identifier><status>Actual</status><msgType>Alert</msgType>"
                + "<info><event>" + xml(text(alert, "title")) + "</event><description>" + xml(description)
                + "</description></info></alert>\n";
    }

    private static byte[] png(String name) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.7f, 0.9f)));
        g.fillOval(4, 4, 56, 56);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(image, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
        return out.toByteArray();
    }

    // ---- data ----------------------------------------------------------------------------------

    private void loadAlerts(Path file) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement alert : data.getAsJsonArray("alerts")) alerts.add(normalise(alert.getAsJsonObject(), now));
    }

    /** Gives the alert an id and geometries, turns relative times into epoch seconds, drops "_id". */
    private JsonObject normalise(JsonObject alert, long now) {
        if (!alert.has("id")) alert.addProperty("id", "alert-" + counter.incrementAndGet());
        if (!alert.has("geometries") || !alert.get("geometries").isJsonArray()) alert.add("geometries", new JsonArray());
        if (alert.has("starts_in_s")) alert.addProperty("start_at", now + alert.remove("starts_in_s").getAsLong());
        if (alert.has("ends_in_s")) alert.addProperty("end_at", now + alert.remove("ends_in_s").getAsLong());
        alert.remove("_id");
        return alert;
    }

    private static JsonObject json(byte[] body) {
        try {
            JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (JsonParseException ignored) {
            // falls through to the 400 below
        }
        throw new HttpError(400, "body must be a JSON object");
    }

    private static Map<String, String> form(byte[] body) { return decodeParams(new String(body, StandardCharsets.UTF_8)); }

    private static Map<String, String> decodeParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private static String text(JsonObject o, String key) { return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : ""; }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- lifecycle and TLS ---------------------------------------------------------------------

    /** A copy of this class from another class loader (e.g. another Robolectric sandbox) may hold the ports. */
    private static void releasePortsHeldByOtherCopies() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals(OWNER_THREAD)) { t.interrupt(); t.join(5000); }
        }
    }

    /**
     * Robolectric (ConscryptMode ON, its default) puts Conscrypt first among the security providers,
     * and the JDK's TLS code then fails to initialise (Conscrypt rejects some EC curves). One
     * handshake made with only the JDK's own providers sets that state up for the whole JVM; the
     * other providers are put back afterwards.
     */
    private static void warmUpTls(int port) throws IOException {
        Provider[] all = Security.getProviders();
        Set<Provider> removed = new HashSet<>();
        for (Provider p : all) if (!p.getClass().getModule().isNamed() && removed.add(p)) Security.removeProvider(p.getName());
        try {
            new URL("https://localhost:" + port + "/images/warm-up.png").openStream().close();
        } finally {
            for (int i = 0; i < all.length; i++) if (removed.contains(all[i])) Security.insertProviderAt(all[i], i + 1);
        }
    }

    private void stopServers() {
        for (HttpServer server : servers) {
            // A server that was never started keeps its port until its dispatcher has run once.
            try { server.start(); } catch (IllegalStateException alreadyStarted) { /* the usual case */ }
            server.stop(0);
        }
        pool.shutdownNow();
    }

    /** Loads target/stub-server.p12, first making it with keytool (CN=localhost, SAN localhost and 127.0.0.1) if absent. */
    private static KeyStore keystore() throws Exception {
        Path file = Paths.get(System.getProperty("user.dir"), "target", "stub-server.p12");
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + output);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) { ks.load(in, PASSWORD); }
        return ks;
    }

    /** Server key from the keystore; as a client, trusts its certificate and the JDK's usual CAs. */
    private static SSLContext sslContext(KeyStore ks) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, PASSWORD);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isReadable(cacerts)) try (InputStream in = Files.newInputStream(cacerts)) { trusted.load(in, null); }
        else trusted.load(null, null);
        trusted.setCertificateEntry("stubs-server-localhost", ks.getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ssl;
    }
}
