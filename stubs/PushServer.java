// Stand-in for the app's push server, which can't be had here: a small working HTTPS server on
// 127.0.0.1 that speaks the push client's protocol (README), JDK only, with the self-signed
// certificate in stubs/push-server.p12. Run from the project's root: java stubs/PushServer.java 8443
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** A registered device: its app, its external id as JSON text, what waits for its stream. */
    private static final class Device {
        final String app;
        volatile String externalId = "null";
        final BlockingDeque<String> pending = new LinkedBlockingDeque<>();
        final AtomicInteger streams = new AtomicInteger();

        Device(String app) { this.app = app; }
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public PushServer(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/push-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/apps/", this::handle);
        server.start();
    }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // /apps/{app}/subscriptions[/{id}[/stream]] or /apps/{app}/notifications
            String[] path = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String app = path[2];
            String what = path.length > 3 ? path[3] : "";
            Device device = path.length > 4 ? devices.get(path[4]) : null;
            if (device != null && !device.app.equals(app)) device = null;
            if (path.length == 4 && what.equals("subscriptions") && method.equals("POST")) {
                String id = UUID.randomUUID().toString();
                devices.put(id, new Device(app));
                reply(exchange, 200, "{\"id\":\"" + id + "\"}");
            } else if (path.length == 4 && what.equals("notifications") && method.equals("POST")) {
                send(exchange, app, members(body));
            } else if (device != null && path.length == 5 && method.equals("PUT")) {
                device.externalId = members(body).getOrDefault("external_id", "null");
                reply(exchange, 200, "{}");
            } else if (device != null && path.length == 6 && path[5].equals("stream") && method.equals("GET")) {
                stream(exchange, device);
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            exchange.close();
        }
    }

    /** Queues the payload for each device that the target names; the server gives it an id if it has none. */
    private void send(HttpExchange exchange, String app, Map<String, String> request) throws IOException {
        String payload = request.get("notification");
        String externalId = request.getOrDefault("external_id", "null");
        String subscription = request.get("subscription_id");
        if (payload == null || !payload.startsWith("{") || externalId.equals("null") && subscription == null) {
            reply(exchange, 400, "{\"error\":\"a notification and a target (external_id or subscription_id) are needed\"}");
            return;
        }
        Map<String, String> fields = members(payload);
        String id = fields.get("id");
        if (id == null) {
            id = "\"" + UUID.randomUUID() + "\"";
            payload = "{\"id\":" + id + (fields.isEmpty() ? "" : ",") + payload.substring(1);
        }
        String line = payload.replaceAll("[\r\n]+", " ");
        int recipients = 0;
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            Device device = entry.getValue();
            boolean targeted = subscription != null ? subscription.equals("\"" + entry.getKey() + "\"")
                : externalId.equals(device.externalId);
            if (targeted && device.app.equals(app)) {
                device.pending.add(line);
                recipients++;
            }
        }
        reply(exchange, 200, "{\"id\":" + id + ",\"recipients\":" + recipients + "}");
    }

    /** Writes each queued payload as a line until the client goes or a newer stream of the device opens. */
    private void stream(HttpExchange exchange, Device device) throws IOException, InterruptedException {
        int generation = device.streams.incrementAndGet();
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        while (device.streams.get() == generation) {
            String line = device.pending.poll(1, TimeUnit.SECONDS);
            try {
                // An empty line keeps the connection alive and finds a client that has gone.
                out.write(((line == null ? "" : line) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException gone) {
                if (line != null) device.pending.addFirst(line);
                throw gone;
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The JSON text of each member of the JSON object in [json]. */
    static Map<String, String> members(String json) {
        Map<String, String> members = new HashMap<>();
        int i = skip(json, json.indexOf('{') + 1);
        while (i > 0 && i < json.length() && json.charAt(i) == '"') {
            int keyEnd = end(json, i);
            int colon = json.indexOf(':', keyEnd);
            if (colon < 0) break;
            int valueStart = skip(json, colon + 1);
            int valueEnd = end(json, valueStart);
            members.put(json.substring(i + 1, keyEnd - 1), json.substring(valueStart, valueEnd).trim());
            i = skip(json, valueEnd);
            if (i < json.length() && json.charAt(i) == ',') i = skip(json, i + 1);
        }
        return members;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    /** The index just past the JSON value that starts at i. */
    private static int end(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                    if (depth == 0) return i + 1;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth-- == 0) return i;
                if (depth == 0) return i + 1;
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return i;
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Push server stand-in listening on " + server.url());
    }
}
