// Stand-in for the ad server: HTTP on loopback. It answers an ad request with an ad built from that request,
// serves the creatives it names, takes tracking, click and error requests, and keeps every request so a run can read them.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {
    /** Every request it got, in order: "GET /ad?type=...", "GET /track?..." or "POST /error {body}". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger adCount = new AtomicInteger();
    private final HttpServer server;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the SDK's setting points at. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
        Map<String, String> q = query(exchange);
        switch (exchange.getRequestURI().getPath()) {
            case "/ad":
                ad(exchange, q);
                break;
            case "/creative":
                answer(exchange, 200, "text/html", "<html><body>" + q.get("size") + " creative of " + q.get("ad") + "</body></html>");
                break;
            default:
                answer(exchange, 200, "text/plain", "ok");
        }
    }

    private void ad(HttpExchange exchange, Map<String, String> q) throws IOException {
        String type = q.get("type");
        if (type == null) {
            answer(exchange, 400, "text/plain", "type is missing");
            return;
        }
        String id = "ad-" + adCount.incrementAndGet();
        String base = url();
        // a banner has one small creative; a full screen ad a large one and a small one
        String[] sizes = type.equals("BANNER") ? new String[]{"small"} : new String[]{"large", "small"};
        StringBuilder assets = new StringBuilder();
        for (String size : sizes) {
            if (assets.length() > 0) assets.append(',');
            assets.append(String.format("{\"itemSize\":\"%s\",\"url\":\"%s/creative?ad=%s&size=%s\"}", size, base, id, size));
        }
        String zone = q.get("zone") == null ? "null" : "\"" + q.get("zone") + "\"";
        answer(exchange, 200, "application/json", String.format(
                "{\"id\":\"%s\",\"type\":\"%s\",\"zone\":%s,\"gdpr\":%s,\"consent\":%s,"
                        + "\"trackers\":{\"SHOWN\":\"%s/track?event=shown&ad=%s\",\"DISMISSED\":\"%s/track?event=dismissed&ad=%s\"},"
                        + "\"payload\":{\"clickTracker\":\"%s/click?ad=%s\",\"content\":{\"assets\":[%s]}}}",
                id, type, zone, q.get("gdpr"), q.get("consent"), base, id, base, id, base, id, assets));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void answer(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
