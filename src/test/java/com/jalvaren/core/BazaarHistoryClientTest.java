/*
 * Exercises the history client over real HTTP against a loopback server started once for the
 * class. Requests to /api/items always get a fixed five-item catalog; every other /api/ request
 * gets the Reply the running test last stored in reply and bumps the asked counter. Setup hands
 * the server's port to TestHost, warms the client with a temp config directory and waits for item
 * A to resolve. The server, counter and client state are static, so a rate-limit pause or a shared
 * load can carry over between tests.
 */
package com.jalvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvaren.TestHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The history client's rules against a server whose replies each test sets. */
class BazaarHistoryClientTest {
    /**
     * headers holds name, value pairs in turn, so the handler reads it two at a time and needs an
     * even length.
     */
    record Reply(int status, byte[] body, String... headers) {
    }

    @TempDir
    static Path config;
    static HttpServer server;
    static final AtomicInteger asked = new AtomicInteger();
    /**
     * Five entries, A to E, each with flags 1, giving the tests items they can load history for.
     */
    static final Reply CATALOG = new Reply(200, Stream.of("A", "B", "C", "D", "E")
            .map(id -> "{\"tag\":\"" + id + "\",\"name\":\"" + id + "\",\"flags\":1}")
            .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8));
    /**
     * Written by the test thread and read by the server's handler thread.
     */
    static volatile Reply reply;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/", exchange -> {
            try (exchange) {
                Reply answer = exchange.getRequestURI().getPath().equals("/api/items") ? CATALOG : reply;
                // Only history requests are counted, picked out by identity with the current
                // reply, so a test can tell whether the client sent anything.
                if (answer == reply) asked.incrementAndGet();
                for (int i = 0; i < answer.headers().length; i += 2) {
                    exchange.getResponseHeaders().set(answer.headers()[i], answer.headers()[i + 1]);
                }
                // For an empty body this length is 0, which the JDK server takes as a chunked
                // reply that then ends with no bytes.
                exchange.sendResponseHeaders(answer.status(), answer.body().length);
                exchange.getResponseBody().write(answer.body());
            }
        });
        server.start();
        TestHost.pointApiAt(server.getAddress().getPort());
        BazaarHistoryClient.warmup(config);
        // Polls up to 100 times, 50 ms apart, until the catalog lists A; it stops after about five
        // seconds without failing.
        for (int i = 0; BazaarHistoryClient.resolve(target("A")) == null && i < 100; i++) Thread.sleep(50);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static BazaarGraphTarget target(String id) {
        return new BazaarGraphTarget(id, id);
    }

    /** A full last hour, a row a minute. */
    static byte[] hour() {
        // end is the start of the next minute, so rows run from 61 minutes before it to it
        // inclusive, 62 in all; the tests expect 61 of them kept.
        Instant end = Instant.now().truncatedTo(ChronoUnit.MINUTES).plusSeconds(60);
        StringJoiner rows = new StringJoiner(",", "[", "]");
        for (Instant at = end.minus(Duration.ofMinutes(61)); !at.isAfter(end); at = at.plusSeconds(60)) {
            rows.add("{\"timestamp\":\"" + at + "\",\"buy\":1,\"sell\":1,\"buyVolume\":1,\"sellVolume\":1}");
        }
        return rows.toString().getBytes(StandardCharsets.UTF_8);
    }

    static byte[] gzip(byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(body);
        }
        return out.toByteArray();
    }

    static Throwable failure(String id) {
        Throwable cause = assertThrows(ExecutionException.class,
                () -> BazaarHistoryClient.load(target(id), BazaarHistoryClient.Range.HOUR).get()).getCause();
        // get wraps the failure in ExecutionException, and its cause may itself be a
        // CompletionException, so that layer is peeled too.
        return cause instanceof CompletionException ? cause.getCause() : cause;
    }

    @Test
    void aRateLimitPausesEveryRequestForItsRetryAfter() throws Exception {
        reply = new Reply(429, new byte[0], "Retry-After", "1");
        // A 429 is not retryable, yet it still pauses the client.
        assertFalse(BazaarHistoryClient.retryable(failure("A")));
        int before = asked.get();
        reply = new Reply(200, hour());
        failure("B");
        // B, though its reply is now 200, fails without reaching the server during the one-second
        // pause.
        assertEquals(before, asked.get(), "paused: nothing was sent");
        Thread.sleep(1_100);
        assertEquals(61, BazaarHistoryClient.load(target("B"), BazaarHistoryClient.Range.HOUR).get().samples().size());

        Instant now = Instant.parse("2026-03-01T12:00:00Z");
        // Seconds become milliseconds, a negative value clamps to 0, an HTTP date 30 s after now
        // gives 30,000, and a missing or unreadable header falls back to 60,000.
        assertEquals(120_000, BazaarHistoryClient.retryDelayMillis("120", now));
        assertEquals(0, BazaarHistoryClient.retryDelayMillis("-5", now));
        assertEquals(30_000, BazaarHistoryClient.retryDelayMillis(DateTimeFormatter.RFC_1123_DATE_TIME
                .format(now.plusSeconds(30).atZone(ZoneOffset.UTC)), now));
        assertEquals(60_000, BazaarHistoryClient.retryDelayMillis(null, now));
        assertEquals(60_000, BazaarHistoryClient.retryDelayMillis("soon", now));
    }

    @Test
    void bodiesAreGunzippedAndCappedAtFourMebibytes() throws Exception {
        reply = new Reply(200, gzip(hour()), "Content-Encoding", "gzip");
        assertEquals(61, BazaarHistoryClient.load(target("C"), BazaarHistoryClient.Range.DAY).get().samples().size());
        // 4 MiB of spaces plus two brackets is just over the cap; gzipped it is tiny on the wire,
        // so the cap is applied to the decoded size.
        byte[] huge = ("[" + " ".repeat(4 * 1024 * 1024) + "]").getBytes(StandardCharsets.UTF_8);
        reply = new Reply(200, gzip(huge), "Content-Encoding", "gzip");
        assertEquals("History response too large", failure("C").getMessage());
        reply = new Reply(200, huge);
        Throwable plain = failure("C");
        assertEquals("History response too large", plain.getMessage());
        assertTrue(BazaarHistoryClient.retryable(plain));
    }

    /** Loads twice; the expiry is set just after the first load completes. */
    static void loadTwice(String id) throws Exception {
        BazaarHistoryClient.load(target(id), BazaarHistoryClient.Range.HOUR).get();
        Thread.sleep(200);
        BazaarHistoryClient.load(target(id), BazaarHistoryClient.Range.HOUR).get();
    }

    @Test
    void maxAgeDecidesHowLongALoadIsShared() throws Exception {
        // max-age=0 shares nothing, so both loads of D are sent; max-age=600 shares E's first
        // load, so only three requests are made in all.
        reply = new Reply(200, hour(), "Cache-Control", "max-age=0");
        int before = asked.get();
        loadTwice("D");
        assertEquals(before + 2, asked.get());
        reply = new Reply(200, hour(), "Cache-Control", "public, max-age=600");
        loadTwice("E");
        assertEquals(before + 3, asked.get());
    }

    @Test
    void onlyServerErrorsAndNetworkFailuresAreRetryable() {
        // A 503 and a timeout are retryable; a 404 and an IllegalStateException are not.
        reply = new Reply(503, new byte[0]);
        assertTrue(BazaarHistoryClient.retryable(failure("A")));
        reply = new Reply(404, new byte[0]);
        assertFalse(BazaarHistoryClient.retryable(failure("A")));
        assertTrue(BazaarHistoryClient.retryable(new TimeoutException()));
        assertFalse(BazaarHistoryClient.retryable(new IllegalStateException()));
    }

    @Test
    void historyIsStaleAfterAnHourAndWarnedAfterTwoFailedRefreshes() {
        BazaarHistoryClient.Cached loaded = new BazaarHistoryClient.Cached(null,
                CompletableFuture.completedFuture(new BazaarHistory(List.of())));
        long later = System.nanoTime() + Duration.ofMinutes(61).toNanos();
        assertFalse(loaded.stale(System.nanoTime()));
        assertTrue(loaded.stale(later));
        BazaarHistoryClient.Cached once = new BazaarHistoryClient.Cached(loaded, CompletableFuture.failedFuture(new IOException()));
        // One failed refresh over loaded data gives no warning, a second on top does, and an entry
        // that never loaded is not counted as stale.
        assertFalse(once.warn(later));
        BazaarHistoryClient.Cached twice = new BazaarHistoryClient.Cached(once, CompletableFuture.failedFuture(new IOException()));
        assertTrue(twice.warn(later));
        assertFalse(new BazaarHistoryClient.Cached(null, CompletableFuture.failedFuture(new IOException())).stale(later));
    }
}
