/*
 * Stand-in for the studio's backend: it serves the runtime and experiment config files and
 * answers the tracker endpoint. The real backend is a game's server and is not rebuilt here; this
 * is only a small local HTTP server with the same paths and replies. Used by the tests and the
 * example.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * A local HTTP server on 127.0.0.1 that the product's https URLs are redirected to. Both backend
 * hosts land on this one server, so only the path tells the requests apart:
 * <ul>
 * <li>GET /misc_web_server/runtimes/prod/0/&lt;company&gt;/&lt;game id&gt;/config.json</li>
 * <li>GET /misc_web_server/experiments/prod/0/&lt;company&gt;/&lt;game id&gt;/config.json</li>
 * <li>POST /track/rest with a form field "data" holding {"a":"sync","c":"tracker","d":{...}}</li>
 * </ul>
 * Everything else gets a 404. The server answers on its own threads while tests read, so all
 * state is guarded by {@code lock} and the getters return copies.
 */
public final class BackendStandIn {

    private static final String RUNTIMES_PREFIX = "/misc_web_server/runtimes/prod/0/";
    private static final String EXPERIMENTS_PREFIX = "/misc_web_server/experiments/prod/0/";
    private static final String TRACK_PATH = "/track/rest";

    // System properties are shared by every class loader in the JVM. Robolectric may load this
    // class once per sandbox, while the URL stream handler factory can be set only once per JVM,
    // so the installed handler reads the port from here instead of from its own class's field.
    private static final String PORT_PROPERTY = "standin.backend.port";
    private static final String INSTALLED_PROPERTY = "standin.backend.httpsHandlerInstalled";

    private static final Object installLock = new Object();
    private static boolean handlerInstalled = false;

    /** The instance the https handler points at; the latest start() wins. */
    private static volatile BackendStandIn current;

    private final Object lock = new Object();
    private final Map<String, String> configs = new HashMap<>();
    private final Map<String, Integer> requestCounts = new HashMap<>();
    private final List<String> trackedEntries = new ArrayList<>();
    private final List<List<String>> syncBatches = new ArrayList<>();
    private final List<JSONObject> syncData = new ArrayList<>();
    private boolean rejectSyncs = false;
    private String trackReply = null;

    private final HttpServer server;
    private final ExecutorService executor;

    private BackendStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    /** Starts a server on an ephemeral port, points the https handler at it and returns it. */
    public static BackendStandIn start() {
        HttpServer server;
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        BackendStandIn standIn = new BackendStandIn(server, executor);
        server.createContext("/", standIn::handle);
        server.setExecutor(executor);
        startAsDaemon(server);

        installHttpsHandler();
        current = standIn;
        System.setProperty(PORT_PROPERTY, String.valueOf(standIn.port()));
        return standIn;
    }

    /**
     * The server's dispatcher thread takes its daemon flag from the thread that starts it, so
     * starting from a daemon thread keeps a forgotten stand-in from holding the JVM open.
     */
    private static void startAsDaemon(HttpServer server) {
        RuntimeException[] failure = new RuntimeException[1];
        Thread starter = new Thread(() -> {
            try {
                server.start();
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        }, "backend-stand-in-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while starting the backend stand-in", e);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Stops the server. If it was the current one, https requests fail until the next start(). */
    public void stop() {
        if (current == this) {
            current = null;
            System.clearProperty(PORT_PROPERTY);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public void putRuntimeConfig(String company, int gameId, String json) {
        synchronized (lock) {
            configs.put(RUNTIMES_PREFIX + company + "/" + gameId + "/config.json", json);
        }
    }

    public void putExperimentConfig(String company, int gameId, String json) {
        synchronized (lock) {
            configs.put(EXPERIMENTS_PREFIX + company + "/" + gameId + "/config.json", json);
        }
    }

    /** While set, every tracker sync is answered with {"s":false} and nothing is recorded. */
    public void setRejectSyncs(boolean reject) {
        synchronized (lock) {
            rejectSyncs = reject;
        }
    }

    /** While set, every tracker sync is answered with this body and nothing is recorded. */
    public void setTrackReply(String reply) {
        synchronized (lock) {
            trackReply = reply;
        }
    }

    /** All entries taken by accepted syncs, in the order received. */
    public List<String> trackedEntries() {
        synchronized (lock) {
            return Collections.unmodifiableList(new ArrayList<>(trackedEntries));
        }
    }

    /** The entries of each accepted sync request, one list per request. */
    public List<List<String>> syncBatches() {
        synchronized (lock) {
            List<List<String>> copy = new ArrayList<>();
            for (List<String> batch : syncBatches) {
                copy.add(Collections.unmodifiableList(new ArrayList<>(batch)));
            }
            return Collections.unmodifiableList(copy);
        }
    }

    /** The "d" object of each accepted sync request (copies, so the record cannot be changed). */
    public List<JSONObject> syncData() {
        synchronized (lock) {
            List<JSONObject> copy = new ArrayList<>();
            for (JSONObject d : syncData) {
                copy.add(copyOf(d));
            }
            return Collections.unmodifiableList(copy);
        }
    }

    /** Requests received for exactly this path (query not included), whatever the answer was. */
    public int requestCount(String path) {
        synchronized (lock) {
            return requestCounts.getOrDefault(path, 0);
        }
    }

    /** The port the server listens on, on 127.0.0.1. */
    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (lock) {
                requestCounts.merge(path, 1, Integer::sum);
            }

            if (TRACK_PATH.equals(path)) {
                String reply = handleTrack(exchange.getRequestMethod(), body);
                send(exchange, 200, "application/json; charset=utf-8", reply);
                return;
            }

            String config = null;
            if ("GET".equals(exchange.getRequestMethod())) {
                synchronized (lock) {
                    config = configs.get(path);
                }
            }
            if (config != null) {
                send(exchange, 200, "application/json; charset=utf-8", config);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", "stand-in error: " + e);
        } finally {
            exchange.close();
        }
    }

    /** Returns the reply body for a request to /track/rest. */
    private String handleTrack(String method, byte[] body) {
        String rejected = "{\"s\":false}";
        if (!"POST".equals(method)) {
            return rejected;
        }
        String data = formField(new String(body, StandardCharsets.UTF_8), "data");
        if (data == null) {
            return rejected;
        }
        JSONObject request;
        try {
            request = new JSONObject(data);
        } catch (Exception e) {
            return rejected;
        }
        JSONObject d = request.optJSONObject("d");
        if (!"sync".equals(request.optString("a")) || !"tracker".equals(request.optString("c"))
                || d == null) {
            return rejected;
        }

        // Split like the client joins: every '^' separates two entries, empty ones included.
        String td = d.optString("td", "");
        List<String> entries = new ArrayList<>();
        if (!td.isEmpty()) {
            Collections.addAll(entries, td.split("\\^", -1));
        }

        synchronized (lock) {
            if (rejectSyncs) {
                return rejected;
            }
            if (trackReply != null) {
                return trackReply;
            }
            trackedEntries.addAll(entries);
            syncBatches.add(entries);
            syncData.add(copyOf(d));
        }

        // "ls" is the server time in seconds. Under Robolectric System.currentTimeMillis() may be
        // the sandbox's clock, the same one the client reads.
        JSONObject replyData = new JSONObject();
        JSONObject reply = new JSONObject();
        try {
            replyData.put("ls", String.valueOf(System.currentTimeMillis() / 1000));
            replyData.put("sc", String.valueOf(entries.size()));
            reply.put("s", true);
            reply.put("c", "tracker");
            reply.put("a", "sync");
            reply.put("d", replyData);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    /** Value of the first field with this name in an x-www-form-urlencoded body, or null. */
    private static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                    return URLDecoder.decode(value, StandardCharsets.UTF_8);
                }
            } catch (IllegalArgumentException e) {
                // A malformed escape; skip this pair.
            }
        }
        return null;
    }

    private static JSONObject copyOf(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text)
            throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Installs, once per JVM, a URL stream handler for https that opens the same path and query
     * on the current stand-in over plain http. Other protocols get null, so their defaults stay.
     */
    private static void installHttpsHandler() {
        synchronized (installLock) {
            if (handlerInstalled) {
                return;
            }
            try {
                URL.setURLStreamHandlerFactory(protocol ->
                        "https".equals(protocol) ? new RedirectingHandler() : null);
                System.setProperty(INSTALLED_PROPERTY, "true");
            } catch (Error e) {
                // Already set: fine if another copy of this class (another class loader) did it.
                if (!"true".equals(System.getProperty(INSTALLED_PROPERTY))) {
                    throw new IllegalStateException(
                            "a URL stream handler factory is already set by someone else", e);
                }
            }
            handlerInstalled = true;
        }
    }

    /** Sends https://<any host><path + query> to http://127.0.0.1:<port><path + query>. */
    private static final class RedirectingHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return openConnection(url, Proxy.NO_PROXY);
        }

        @Override
        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) {
                throw new IOException("backend stand-in is not running: " + url);
            }
            URL local = new URL("http", "127.0.0.1", Integer.parseInt(port), url.getFile());
            // Never through a proxy: the server is on loopback.
            return local.openConnection(Proxy.NO_PROXY);
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
