// Stand-in for Segment's HTTP API server, on this machine only: accepts the batches that Segment's
// Java client posts (JSON body, write key in HTTP Basic auth), keeps every message with its write
// key and prints one line for each.
package stubs.segment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class SegmentApiStandIn implements AutoCloseable {
    private static final Gson GSON = new Gson();
    private final HttpServer server;
    private final List<Received> received = new ArrayList<>();

    /**
     * Starts listening on the loopback address, on the given port or, for 0, a free one.
     */
    public static SegmentApiStandIn start(int port) throws IOException {
        return new SegmentApiStandIn(port);
    }

    private SegmentApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path is handled alike, whereas Segment's API answers only on its own endpoints,
        // such as /v1/import, which its Java client posts to.
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to hand to Segment's Analytics.Builder.endpoint(...). */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> messages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Waits until at least count messages have arrived, or the time is up; returns all received. */
    public List<Received> awaitMessages(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            long left;
            while (received.size() < count && (left = end - System.currentTimeMillis()) > 0) {
                received.wait(left);
            }
            return new ArrayList<>(received);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer = "{\"success\":true}";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"success\":false}";
        } else {
            // No write key is checked here, unlike Segment's API, which authenticates each request
            // by it: a missing or non-Basic header gives a null key and the batch is still kept.
            String writeKey = writeKey(exchange.getRequestHeaders().getFirst("Authorization"));
            // A body that is not JSON, or that has no batch array, throws before any response is
            // sent, whereas Segment's API answers such requests with an error status.
            JsonObject body = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement element : body.getAsJsonArray("batch")) {
                Received message = new Received(writeKey, element.getAsJsonObject());
                System.out.println("segment stand-in received: " + message);
                synchronized (received) {
                    received.add(message);
                    received.notifyAll();
                }
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String writeKey(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        return colon < 0 ? credentials : credentials.substring(0, colon);
    }

    /** One message as it arrived. */
    public static final class Received {
        public final String writeKey;
        public final String type;
        public final String userId;
        public final String event;
        public final String groupId;
        public final Map<String, Object> properties;
        public final Map<String, Object> traits;

        @SuppressWarnings("unchecked")
        Received(String writeKey, JsonObject message) {
            this.writeKey = writeKey;
            this.type = text(message, "type");
            this.userId = text(message, "userId");
            this.event = text(message, "event");
            this.groupId = text(message, "groupId");
            this.properties = message.has("properties") ? GSON.fromJson(message.get("properties"), Map.class) : null;
            this.traits = message.has("traits") ? GSON.fromJson(message.get("traits"), Map.class) : null;
        }

        private static String text(JsonObject message, String name) {
            JsonElement value = message.get(name);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        }

        @Override
        public String toString() {
            StringBuilder line = new StringBuilder("key=" + writeKey + " type=" + type + " userId=" + userId);
            if (event != null) {
                line.append(" event=").append(event);
            }
            if (properties != null) {
                line.append(" properties=").append(properties);
            }
            if (traits != null) {
                line.append(" traits=").append(traits);
            }
            if (groupId != null) {
                line.append(" groupId=").append(groupId);
            }
            return line.toString();
        }
    }
}
