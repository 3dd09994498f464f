// Server replacement: stands in for the app's news and TV server, its sign-in form and its image
// host. Answers the app's exchanges with its servers from the data file stubs/data.json (system
// property stub.data) and serves the images in stubs/images, over http and, with the self-signed
// certificate in stubs/tls.p12, over https. Not part of the app; used by the tests and the start.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class StubServer {

    static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        // data.json starts with a comment saying what it is.
        MAPPER.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    }

    /** Password of stubs/tls.p12, which the tests' JVM also reads as its trust store. */
    private static final char[] TLS_PASSWORD = "stubserver".toCharArray();

    private static StubServer running;

    private final File dataFile;
    private final File imagesDir;
    private HttpServer http;
    private HttpsServer https;
    private JsonNode data;
    private NewsActions news;
    private TvActions tv;
    private boolean failing;
    private final Set<String> tlsPaths = new HashSet<>();

    private StubServer(File dataFile) {
        this.dataFile = dataFile;
        this.imagesDir = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
        reset();
    }

    /**
     * Starts the server on news.example:80 and :443 (whatever address the hosts file gives that
     * name), or returns the one already running in this JVM.
     */
    public static synchronized StubServer start() {
        if (running != null) {
            return running;
        }
        StubServer server = new StubServer(new File(System.getProperty("stub.data", "stubs/data.json")));
        try {
            InetAddress address = InetAddress.getByName("news.example");
            server.http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            server.https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            server.https.setHttpsConfigurator(new HttpsConfigurator(server.tlsContext()));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot listen on news.example:80 and :443 (is -Djdk.net.hosts.file=stubs/hosts set?)", e);
        }
        server.http.createContext("/", server::handle);
        server.https.createContext("/", server::handle);
        // The servers' dispatcher threads inherit the daemon flag of the thread that starts them,
        // so starting them from a daemon thread lets a JVM that uses them in-process exit normally.
        Thread starter = new Thread(() -> {
            server.http.start();
            server.https.start();
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = server;
        return server;
    }

    /** The certificate and key of stubs/tls.p12 (beside the data file). */
    private SSLContext tlsContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dataFile.getAbsoluteFile().getParentFile(), "tls.p12"))) {
            keys.load(in, TLS_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, TLS_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The paths asked for over https since the last reset. */
    public synchronized Set<String> tlsPaths() {
        return new HashSet<>(tlsPaths);
    }

    /** Reloads the data file: drops posted comments and every billing grant. */
    public synchronized void reset() {
        try {
            data = MAPPER.readTree(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + dataFile, e);
        }
        news = new NewsActions(data);
        tv = new TvActions(data);
        failing = false;
        tlsPaths.clear();
    }

    /** For tests of the app's error paths: while set, every form and JSON exchange answers HTTP 500. */
    public synchronized void setFailing(boolean failing) {
        this.failing = failing;
    }

    /**
     * Billing stand-in for a paid SMS: extends the subscriber's access to the package by the
     * package's actionTime. Nothing else grants access.
     */
    public synchronized void grantPackage(String subscriberId, long packageId) {
        tv.grant(subscriberId, packageId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (exchange instanceof HttpsExchange) {
                tlsPaths.add(path);
            }
            if (failing && method.equals("POST")) {
                send(exchange, 500, "text/plain", "failing on request");
            } else if (method.equals("POST") && path.equals("/exports/android.php")) {
                JsonNode request = MAPPER.readTree(exchange.getRequestBody());
                String action = text(request, "action");
                JsonNode reply = action != null && action.startsWith("/tutby/news/")
                        ? news.answer(action, request) : tv.answer(action, request);
                send(exchange, 200, "application/json; charset=utf-8", reply == null ? "null" : MAPPER.writeValueAsString(reply));
            } else if (method.equals("POST") && path.equals("/exports/comments.php")) {
                Map<String, String> form = readForm(exchange);
                Map<String, String> cookies = readCookies(exchange.getRequestHeaders().getFirst("Cookie"));
                ObjectNode reply = news.postComment(form.get("nid"), form.get("Body"), form.get("anonymous"), userByCookie(cookies));
                send(exchange, 200, "text/plain; charset=utf-8", "data(" + MAPPER.writeValueAsString(reply) + ");");
            } else if (method.equals("POST") && path.equals("/authorize/sock_test.php")) {
                Map<String, String> form = readForm(exchange);
                send(exchange, 200, "text/plain; charset=utf-8", "data(" + MAPPER.writeValueAsString(signIn(form)) + ")");
            } else if (method.equals("GET") && path.startsWith("/images/")) {
                File file = new File(imagesDir, path.substring("/images/".length()));
                if (!file.isFile()) {
                    send(exchange, 404, "text/plain", "no image " + path);
                    return;
                }
                String type = file.getName().endsWith(".png") ? "image/png" : "image/jpeg";
                send(exchange, 200, type, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "not served: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * Sign-in form: a = name, b = password; jact=logout signs out. The reply's keys are a (0 for
     * failure) and b..e, the values the app keeps and later sends as the comment cookie.
     */
    private ObjectNode signIn(Map<String, String> form) {
        String name = form.get("a");
        String password = form.get("b");
        boolean logout = "logout".equals(form.get("jact"));
        JsonNode found = null;
        for (JsonNode user : data.path("users")) {
            if (user.path("name").asText().equals(name)
                    && (logout || user.path("password").asText().equals(password))) {
                found = user;
            }
        }
        ObjectNode reply = MAPPER.createObjectNode();
        reply.put("a", found == null ? 0 : 1);
        reply.put("b", found == null ? null : found.path("userLogin").asText());
        reply.put("c", found == null ? null : found.path("unicLogin").asText());
        reply.put("d", found == null ? null : found.path("sessionId").asText());
        reply.put("e", found == null ? null : found.path("sessionNum").asText());
        return reply;
    }

    /** The data-file user whose four *_az cookie values all match, or null. */
    private JsonNode userByCookie(Map<String, String> cookies) {
        for (JsonNode user : data.path("users")) {
            if (user.path("userLogin").asText().equals(cookies.get("user_login_az"))
                    && user.path("unicLogin").asText().equals(cookies.get("unic_login_az"))
                    && user.path("sessionId").asText().equals(cookies.get("session_id_login_az"))
                    && user.path("sessionNum").asText().equals(cookies.get("session_num_az"))) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static Map<String, String> readCookies(String header) {
        Map<String, String> cookies = new HashMap<>();
        if (header == null) {
            return cookies;
        }
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The text of node.key, or null when it is absent or JSON null. */
    static String text(JsonNode node, String key) {
        JsonNode value = node.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    /**
     * A page of a newest-first list: up to maxResults items (at least one) after the item with id
     * afterId, from the top when afterId is -1, none when that item is not in the list.
     */
    static List<JsonNode> pageAfter(List<JsonNode> all, long afterId, int maxResults) {
        int from = 0;
        if (afterId != -1) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).path("id").asLong() == afterId) {
                    from = i + 1;
                }
            }
        }
        return all.subList(from, Math.min(all.size(), from + Math.max(1, maxResults)));
    }

    /** A date of the data file ("2025-03-10T09:30:00+04:00") as epoch milliseconds. */
    static long millis(JsonNode date) {
        return OffsetDateTime.parse(date.asText()).toInstant().toEpochMilli();
    }
}
