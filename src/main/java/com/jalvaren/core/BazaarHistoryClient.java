/*
 * Fetches Bazaar item catalogs and price histories over HTTP and keeps them in memory. warmup must
 * run first: it loads the item catalog from disk or the network, and load refuses targets the
 * catalog does not resolve. load shares one in-flight or fresh future per item and range in a
 * 32-entry LRU cache. Each Cached entry carries the last good history forward across refreshes, so
 * callers can still show stale data. Every request goes through get, which honours a global pause
 * after any 429, caps body size and derives a cache lifetime from Cache-Control.
 */
package com.jalvaren.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class BazaarHistoryClient {
    public enum Range {
        HOUR(Duration.ofHours(1)), DAY(Duration.ofDays(1)), WEEK(Duration.ofDays(7)), MONTH(Duration.ofDays(31));
        public final Duration duration;
        Range(Duration duration) { this.duration = duration; }

        String path(Instant end) {
            // Shorter ranges use fixed endpoints. MONTH builds an explicit window whose end is
            // truncated to the hour, so every call within one hour asks for the same URL.
            if (this != MONTH) return "/history/" + name().toLowerCase(Locale.ROOT);
            end = end.truncatedTo(ChronoUnit.HOURS);
            return "/history?start=" + end.minus(duration) + "&end=" + end;
        }
    }

    private record Response(String body, int cacheSeconds) {}

    /**
     * Marks non-200 replies. retryable and recoveryGet inspect its status.
     */
    private static final class HttpFailure extends IOException {
        final int status;

        HttpFailure(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    static final class Cached {
        /**
         * Starts at "never expires" so an entry still in flight is reused. load sets the real
         * expiry once the request completes.
         */
        volatile long expires = Long.MAX_VALUE;
        volatile BazaarHistory history;
        volatile long updated;
        volatile int failures;
        final CompletableFuture<BazaarHistory> result;

        Cached(Cached previous, CompletableFuture<BazaarHistory> request) {
            if (previous != null) {
                // Carrying the previous history, timestamp and failure count over lets a refresh
                // that is still running or has failed keep serving old data and count consecutive
                // failures.
                history = previous.history;
                updated = previous.updated;
                failures = previous.failures;
            }
            result = request.handle((value, error) -> {
                // Failures only bump the counter; history and updated keep the last good values.
                if (error != null) {
                    failures++;
                    throw new CompletionException(error);
                }
                history = value;
                updated = System.nanoTime();
                failures = 0;
                return value;
            });
        }

        boolean stale(long now) {
            // Stale means a history exists and its last success was more than an hour ago,
            // measured with nanoTime.
            return history != null && now - updated > Duration.ofHours(1).toNanos();
        }

        boolean warn(long now) {
            // A warning needs at least two consecutive failed refreshes on top of stale data.
            return failures >= 2 && stale(now);
        }
    }

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * Access-ordered with a cap of 32: the first key in iteration is the least recently used. Even
     * get reorders the map, so every access holds the class lock.
     */
    private static final LinkedHashMap<String, Cached> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    private static volatile BazaarGraphCatalog catalog;
    private static Path catalogFile;
    private static long nextCatalogAttempt;
    /**
     * Instant.MIN means no pause; pauseRequests only ever moves it later.
     */
    private static volatile Instant retryAt = Instant.MIN;

    private BazaarHistoryClient() {
    }

    public static synchronized void warmup(Path directory) {
        // Only the first call has any effect, because catalogFile is never reset.
        if (catalogFile != null) return;
        catalogFile = directory.resolve("bazaar-graph-items.json");
        CompletableFuture.runAsync(() -> {
            try {
                // A cached file under 4 MiB is used at once. If it was modified within the last
                // hour, the network refresh is put off until an hour after that modification.
                // Otherwise, or on any read or parse error, the catalog is refetched.
                if (Files.isRegularFile(catalogFile) && Files.size(catalogFile) < 4 * 1024 * 1024) {
                    catalog = BazaarGraphCatalog.parse(Files.readString(catalogFile));
                    long modified = Files.getLastModifiedTime(catalogFile).toMillis();
                    if (System.currentTimeMillis() - modified < 3_600_000) {
                        synchronized (BazaarHistoryClient.class) {
                            nextCatalogAttempt = modified + 3_600_000;
                        }
                        return;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
            refreshCatalog();
        });
    }

    private static synchronized void refreshCatalog() {
        long now = System.currentTimeMillis();
        if (now < nextCatalogAttempt) return;
        // Pushed a minute ahead before the request starts, so repeated resolve calls send at most
        // one catalog request per minute even if it fails.
        nextCatalogAttempt = now + 60_000;
        get("/items").thenAcceptAsync(response -> {
            BazaarGraphCatalog parsed = BazaarGraphCatalog.parse(response.body());
            // An empty catalog is discarded, keeping the previous one and the one-minute retry.
            if (parsed.ids().isEmpty()) return;
            catalog = parsed;
            synchronized (BazaarHistoryClient.class) {
                nextCatalogAttempt = System.currentTimeMillis() + 3_600_000;
            }
            try {
                Files.createDirectories(catalogFile.getParent());
                // Writing to a sibling temp file and moving it over the target keeps a partly
                // written catalog from replacing the old file.
                Path temp = catalogFile.resolveSibling(catalogFile.getFileName() + ".tmp");
                Files.writeString(temp, response.body());
                Files.move(temp, catalogFile, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
        }).exceptionally(error -> null);
    }

    public static BazaarGraphTarget resolve(BazaarGraphTarget candidate) {
        if (candidate == null) return null;
        // Every resolve may start a throttled catalog refresh, but it answers from whatever
        // catalog is loaded now, or null before the first one.
        refreshCatalog();
        BazaarGraphCatalog current = catalog;
        return current == null ? null : current.resolve(candidate);
    }

    private static String key(BazaarGraphTarget target, Range range) {
        return target.id() + ':' + range;
    }

    public static synchronized BazaarHistory cached(BazaarGraphTarget target, Range range) {
        Cached entry = CACHE.get(key(target, range));
        return entry == null ? null : entry.history;
    }

    public static synchronized boolean stale(BazaarGraphTarget target, Range range) {
        Cached entry = CACHE.get(key(target, range));
        return entry != null && entry.stale(System.nanoTime());
    }

    public static synchronized boolean refreshFailed(BazaarGraphTarget target, Range range) {
        Cached entry = CACHE.get(key(target, range));
        return entry != null && entry.warn(System.nanoTime());
    }

    public static boolean retryable(Throwable error) {
        while (error instanceof CompletionException && error.getCause() != null) error = error.getCause();
        // Only 5xx statuses count as retryable. Other IOExceptions, including "Not a Bazaar
        // product", and the orTimeout TimeoutException are also retryable.
        if (error instanceof HttpFailure failure) return failure.status >= 500;
        return error instanceof IOException || error instanceof TimeoutException;
    }

    public static synchronized CompletableFuture<BazaarHistory> load(BazaarGraphTarget target, Range range) {
        String key = key(target, range);
        Cached previous = CACHE.get(key);
        // A previous future is shared while it is pending or unexpired and did not fail. A failed
        // one is always refetched, even though its expiry may still be Long.MAX_VALUE.
        if (previous != null && previous.expires > System.nanoTime()
            && !previous.result.isCompletedExceptionally()) return previous.result;
        BazaarGraphCatalog current = catalog;
        if (current == null || current.resolve(target) == null) {
            return CompletableFuture.failedFuture(new IOException("Not a Bazaar product"));
        }

        // The end is truncated to the minute and shared by the request path and the recovery and
        // completeness checks.
        Instant end = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        String prefix = "/bazaar/" + target.id();
        CompletableFuture<Response> response = get(prefix + range.path(end));
        // The parsed history goes to BazaarHistoryRecovery.recover with a callback that fetches
        // any start/end window for the same item.
        Cached entry = new Cached(previous, response.thenComposeAsync(value -> BazaarHistoryRecovery.recover(
            BazaarHistory.parse(value.body()), range, end,
            (from, to) -> recoveryGet(prefix + "/history?start=" + from + "&end=" + to))));
        if (previous == null && CACHE.size() >= 32) {
            // Eviction happens only when a new key is added, removing the least recently accessed
            // entry.
            CACHE.remove(CACHE.keySet().iterator().next());
        }
        CACHE.put(key, entry);
        response.thenAccept(value -> entry.result.whenComplete((history, error) -> {
            // The expiry is set only once both the raw response and the recovered result have
            // finished. It is the server max-age capped at 300 seconds, or 60 when the history is
            // still incomplete. For example, max-age 600 gives 300, or 60 if incomplete. It stays
            // unset if the first request fails.
            int seconds = Math.min(value.cacheSeconds(), 300);
            if (history != null && BazaarHistoryRecovery.incomplete(history, range, end)) {
                seconds = Math.min(seconds, 60);
            }
            entry.expires = System.nanoTime() + seconds * 1_000_000_000L;
        }));
        return entry.result;
    }

    private static CompletableFuture<BazaarHistory> recoveryGet(String path) {
        return get(path).thenApplyAsync(value -> BazaarHistory.parse(value.body()))
            .exceptionally(error -> {
                Throwable cause = error;
                while (cause instanceof CompletionException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                // Auth and rate-limit failures stop the whole recovery, which keeps what it has.
                // Any other error yields an empty history, so the recovery goes on without it.
                if (cause instanceof HttpFailure failure && (failure.status == 401
                    || failure.status == 403 || failure.status == 429)) {
                    throw new CompletionException(cause);
                }
                return new BazaarHistory(List.of());
            });
    }

    static long retryDelayMillis(String header, Instant now) {
        try {
            // Integer seconds become milliseconds, with negatives clamped to 0. An overflowing
            // value or a non-number falls through to HTTP-date parsing. For example, "120" gives
            // 120000, a past date gives 0, and a null or unparseable header gives 60000.
            return Math.max(0, Math.multiplyExact(Long.parseLong(header), 1_000));
        } catch (RuntimeException ignored) {
        }
        try {
            Instant until = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            return Math.max(0, Duration.between(now, until).toMillis());
        } catch (RuntimeException ignored) {
            return 60_000;
        }
    }

    private static synchronized void pauseRequests(String header) {
        Instant now = Instant.now();
        Instant until = now.plusMillis(retryDelayMillis(header, now));
        // Overlapping 429s keep the latest deadline; a shorter pause never cuts a longer one.
        if (until.isAfter(retryAt)) retryAt = until;
    }

    private static CompletableFuture<Response> get(String path) {
        if (Instant.now().isBefore(retryAt)) {
            // While paused, requests fail immediately with a synthetic 429 and never reach the
            // network.
            return CompletableFuture.failedFuture(new HttpFailure(429));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("coflmod.historyApi", "https://history.example/api") + path))
            .timeout(Duration.ofSeconds(10)).header("Accept", "application/json")
            .header("Accept-Encoding", "gzip").header("User-Agent", "SkyCofl/2.0.0").GET().build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
            .orTimeout(12, TimeUnit.SECONDS)
            .thenApplyAsync(response -> {
            if (response.statusCode() == 429) {
                // Any 429 pauses all later requests, not just this path, for the Retry-After
                // delay.
                pauseRequests(response.headers().firstValue("Retry-After").orElse(null));
            }
            if (response.statusCode() != 200) {
                throw new CompletionException(new HttpFailure(response.statusCode()));
            }
            try {
                byte[] bytes = response.body();
                if (response.headers().firstValue("Content-Encoding").orElse("").equalsIgnoreCase("gzip")) {
                    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
                        // Reading one byte past the 4 MiB limit detects an oversized body without
                        // inflating all of it. The check below also covers bodies that were never
                        // compressed.
                        bytes = gzip.readNBytes(4 * 1024 * 1024 + 1);
                    }
                }
                if (bytes.length > 4 * 1024 * 1024) throw new IOException("History response too large");
                int seconds = 300;
                Matcher match = Pattern.compile("max-age=(\\d+)")
                    .matcher(response.headers().firstValue("Cache-Control").orElse(""));
                // Without max-age the lifetime defaults to 300 seconds; any given value is clamped
                // to 0..3600.
                if (match.find()) seconds = Math.clamp(Long.parseLong(match.group(1)), 0, 3600);
                return new Response(new String(bytes, StandardCharsets.UTF_8), seconds);
            } catch (IOException exception) {
                throw new CompletionException(exception);
            }
        });
    }
}
