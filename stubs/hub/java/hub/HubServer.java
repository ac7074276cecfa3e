// Stand-in for the event platform's hub, the server the app talks to, which cannot be had here. One
// HTTPS server answers for events.eventservice.example and hub.eventservice.example on 127.0.0.1;
// its state lives in memory, and every answer is computed from the data it holds or was sent.
package hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The hub stand-in: a tiny router over a JDK {@link HttpsServer}. Each endpoint is one
 * {@link Handler} added with {@link #route}.
 */
public class HubServer {
    /** The port the app's https URLs reach. */
    public static final int PORT = 443;
    /** The server's key, made by tools/hub-keys.sh at build time. */
    private static final String KEY_STORE = "target/hub/hub.p12";
    private static final char[] KEY_STORE_PASSWORD = "hubhub".toCharArray();
    /** The folder whose files GET /files/ serves. */
    private static final String DATA_DIR = "stubs/hub/data";
    /** System property holding the running shared server, seen by every class loader of the JVM. */
    private static final String SHARED_KEY = "hub.shared";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private static HubServer shared;

    /** One endpoint. */
    public interface Handler {
        /**
         * Answers a request; rest is the request path after the route's prefix.
         */
        void handle(HttpExchange exchange, String rest) throws IOException;
    }

    private final Path dataDir;
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private HttpsServer server;

    /**
     * A hub serving the files of dataDir; not started yet.
     */
    public HubServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        route("GET", "/files/", this::file);
        GameEndpoints.register(this);
        AccountEndpoints.register(this);
        AccessEndpoints.register(this);
        DirectoryEndpoints.register(this);
        SyncEndpoints.register(this);
        ContactEndpoints.register(this);
        ScheduleEndpoints.register(this);
        MessagingEndpoints.register(this);
        MapEndpoints.register(this);
    }

    /**
     * Sends requests of this method whose path starts with prefix to handler; the first route
     * added that matches wins.
     */
    public void route(String method, String prefix, Handler handler) {
        routes.put(method + " " + prefix, handler);
    }

    /**
     * Starts serving HTTPS on 127.0.0.1:port.
     */
    public void start(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
            keys.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
    }

    /**
     * Stops serving.
     */
    public void stop() {
        server.stop(0);
    }

    /**
     * Serves bytes at GET /files/path from now on, before the data folder's file of that path.
     */
    public void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }

    /**
     * Every request received so far, as "METHOD /path?query".
     */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Sends status with body (none when empty).
     */
    public static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            for (Map.Entry<String, Handler> route : routes.entrySet()) {
                if (request.startsWith(route.getKey())) {
                    route.getValue().handle(exchange, request.substring(route.getKey().length()));
                    return;
                }
            }
            send(exchange, 404, new byte[0]);
        } finally {
            exchange.close();
        }
    }

    /** GET /files/path: a file put or in the data folder, from the offset of a "Range: bytes=N-". */
    private void file(HttpExchange exchange, String path) throws IOException {
        byte[] body = files.get(path);
        Path file = dataDir.resolve(path).normalize();
        if (body == null && file.startsWith(dataDir) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        if (body == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, body);
            return;
        }
        long from = Long.parseLong(m.group(1));
        if (from >= body.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        send(exchange, 206, Arrays.copyOfRange(body, (int) from, body.length));
    }

    /**
     * Starts the hub on {@link #PORT} serving stubs/hub/data once per JVM, and returns it. Each
     * Robolectric sandbox loads this class anew, so a call from another sandbox stops the server
     * started there and starts its own.
     */
    public static synchronized HubServer startShared() throws IOException, GeneralSecurityException {
        Object running = System.getProperties().get(SHARED_KEY);
        if (shared == null || running != shared.server) {
            if (running instanceof HttpServer) {
                ((HttpServer) running).stop(0);
            }
            shared = new HubServer(Paths.get(DATA_DIR));
            shared.start(PORT);
            System.getProperties().put(SHARED_KEY, shared.server);
        }
        return shared;
    }

    /**
     * Runs the hub alone until killed.
     */
    public static void main(String[] args) throws Exception {
        startShared();
        System.out.println("Hub stand-in serving https://hub.eventservice.example and "
                + "https://events.eventservice.example on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }
}
