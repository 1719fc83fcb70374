/*
 * Stand-in for the bazaar history API: not the real service. A small HTTP server on a loopback
 * port that serves the item catalog from items.json beside this class, and for each bazaar item
 * of it a price history computed from the item and the time: the last hour, day or week, or any
 * start/end window. Rows are spaced so that a window holds at most about 300 of them, on whole
 * multiples of that spacing, so that a shorter window asked later finds the rows in between.
 * Bodies are gzipped when the client accepts it. An item that is not a bazaar item is a 404.
 */
package historyapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * The constructor reads the catalog once and keeps the tags whose flags mark a bazaar item, by
 * name or by the low bit. start then routes every /api/ request through handle, which answers with
 * the catalog, a 404, a 400 or generated rows, and send writes each answer.
 */
public final class HistoryApiStub {
    private static final Pattern HISTORY = Pattern.compile("/api/bazaar/([A-Za-z0-9_:.-]+)/history(?:/(hour|day|week))?");
    private static final Pattern WINDOW = Pattern.compile("start=([^&]+)&end=([^&]+)");
    private final String items;
    private final Set<String> bazaar = new HashSet<>();

    private HistoryApiStub() throws IOException {
        try (InputStream in = HistoryApiStub.class.getResourceAsStream("items.json")) {
            items = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (JsonElement item : JsonParser.parseString(items).getAsJsonArray()) {
            JsonElement flags = item.getAsJsonObject().get("flags");
            if (flags.getAsString().contains("BAZAAR") || flags.getAsJsonPrimitive().isNumber() && (flags.getAsInt() & 1) != 0) {
                bazaar.add(item.getAsJsonObject().get("tag").getAsString());
            }
        }
    }

    /** Starts the server on 127.0.0.1 at the port, 0 for any free one. */
    public static HttpServer start(int port) throws IOException {
        HistoryApiStub api = new HistoryApiStub();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                api.handle(exchange);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("History API stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/items")) {
            send(exchange, 200, items);
            return;
        }
        Matcher history = HISTORY.matcher(path);
        if (!history.matches() || !bazaar.contains(history.group(1))) {
            send(exchange, 404, "{\"error\":\"Not found\"}");
            return;
        }
        Instant end = Instant.now();
        Instant start;
        if (history.group(2) != null) {
            start = end.minus(switch (history.group(2)) {
                case "hour" -> Duration.ofHours(1);
                case "day" -> Duration.ofDays(1);
                default -> Duration.ofDays(7);
            });
        } else {
            Matcher window = WINDOW.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
            if (!window.find()) {
                send(exchange, 400, "{\"error\":\"start and end are required\"}");
                return;
            }
            start = Instant.parse(window.group(1));
            end = Instant.parse(window.group(2));
        }
        send(exchange, 200, rows(history.group(1), start, end).toString());
    }

    static JsonArray rows(String item, Instant start, Instant end) {
        long step = Math.max(60_000, Duration.between(start, end).toMillis() / 300 / 60_000 * 60_000);
        double base = 20 + Math.floorMod(item.hashCode(), 2_000);
        JsonArray rows = new JsonArray();
        for (long at = (start.toEpochMilli() + step - 1) / step * step; at <= end.toEpochMilli(); at += step) {
            double wave = Math.sin(at / 3_600_000.0 / 5) + 0.3 * Math.sin(at / 3_600_000.0 / 0.7);
            JsonObject row = new JsonObject();
            row.addProperty("timestamp", Instant.ofEpochMilli(at).toString());
            row.addProperty("buy", Math.round(base * (1.06 + 0.05 * wave) * 10) / 10.0);
            row.addProperty("sell", Math.round(base * (0.94 + 0.05 * wave) * 10) / 10.0);
            row.addProperty("buyVolume", Math.round(base * 900 * (1.5 + Math.cos(at / 7_200_000.0))));
            row.addProperty("sellVolume", Math.round(base * 700 * (1.5 + Math.sin(at / 5_400_000.0))));
            row.addProperty("buyMovingWeek", Math.round(base * 4e5 * (1.2 + 0.1 * wave)));
            row.addProperty("sellMovingWeek", Math.round(base * 3e5 * (1.2 - 0.1 * wave)));
            rows.add(row);
        }
        return rows;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Cache-Control", "public, max-age=60");
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(bytes);
            }
            bytes = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
