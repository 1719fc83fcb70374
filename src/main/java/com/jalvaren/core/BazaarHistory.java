/*
 * Turns a JSON array of timed Bazaar price and volume rows into a sorted history and projects one
 * metric of it onto a normalized chart. parse keeps only well-formed rows with finite,
 * non-negative values, ordered and de-duplicated by timestamp. plot filters that list to a time
 * window, pads the value range and maps each sample to fractions of the chart area, where x runs
 * from the window start and y from the top. It also builds axis labels and time ticks. The Plot it
 * returns keeps the visible samples, so nearest can map a horizontal fraction back to a sample.
 */
package com.jalvaren.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public record BazaarHistory(List<Sample> samples, Instant requestedEnd) {
    public BazaarHistory(List<Sample> samples) {
        // The short form leaves requestedEnd null.
        this(samples, null);
    }

    public record Sample(Instant time, double buy, double sell, double buyVolume, double sellVolume,
                         double buyMovingWeek, double sellMovingWeek) {
        public Sample(Instant time, double buy, double sell, double buyVolume, double sellVolume) {
            // Without the weekly moving figures both fields are NaN, which valid rejects, so the
            // INSTANT_* metrics plot nothing for such samples.
            this(time, buy, sell, buyVolume, sellVolume, Double.NaN, Double.NaN);
        }
    }

    /**
     * The declaration order is load-bearing: each buy metric sits at an even ordinal directly
     * before its sell partner, which every helper below relies on.
     */
    public enum Metric {
        BUY_PRICE, SELL_PRICE, INSTANT_BUY_VOLUME, INSTANT_SELL_VOLUME,
        BUY_VOLUME, SELL_VOLUME;
        public boolean buy() { return ordinal() % 2 == 0; }
        public boolean volume() { return ordinal() >= 2; }
        public boolean moving() { return this == INSTANT_BUY_VOLUME || this == INSTANT_SELL_VOLUME; }
        /**
         * XOR with 1 swaps within a pair: BUY_PRICE(0)↔SELL_PRICE(1), 2↔3, 4↔5.
         */
        public Metric counterpart() { return values()[ordinal() ^ 1]; }
        /**
         * Pair index 0 to 2, while row gives the side inside the pair.
         */
        public int column() { return ordinal() / 2; }
        public int row() { return ordinal() % 2; }
    }

    public BazaarHistory {
        // Defensive immutable copy; List.copyOf throws on a null list or null element.
        samples = List.copyOf(samples);
    }

    public static BazaarHistory parse(String json) {
        JsonArray rows = JsonParser.parseString(json).getAsJsonArray();
        // Oversized input is rejected outright instead of being truncated.
        if (rows.size() > 10000) throw new IllegalArgumentException("Too many history samples");
        // Keyed by instant, so rows come out in time order and a repeated timestamp keeps only the
        // last row read.
        TreeMap<Instant, Sample> sorted = new TreeMap<>();
        for (JsonElement row : rows) {
            try {
                JsonObject value = row.getAsJsonObject();
                String timestamp = value.get("timestamp").getAsString();
                // A timestamp without a trailing Z is read as local date-time and taken as UTC.
                Instant time = timestamp.endsWith("Z") ? Instant.parse(timestamp)
                    : LocalDateTime.parse(timestamp).toInstant(ZoneOffset.UTC);
                double buy = value.get("buy").getAsDouble();
                double sell = value.get("sell").getAsDouble();
                double buyVolume = value.get("buyVolume").getAsDouble();
                double sellVolume = value.get("sellVolume").getAsDouble();
                // Rows with a NaN, infinite or negative core value are dropped entirely.
                if (valid(buy) && valid(sell) && valid(buyVolume) && valid(sellVolume)) {
                    sorted.put(time, new Sample(time, buy, sell, buyVolume, sellVolume,
                        optional(value, "buyMovingWeek"), optional(value, "sellMovingWeek")));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return new BazaarHistory(new ArrayList<>(sorted.values()));
    }

    private static double optional(JsonObject value, String key) {
        // Absent, JSON null or invalid optional values all become NaN.
        if (!value.has(key) || value.get(key).isJsonNull()) return Double.NaN;
        double number = value.get(key).getAsDouble();
        return valid(number) ? number : Double.NaN;
    }

    private static boolean valid(double value) {
        return Double.isFinite(value) && value >= 0;
    }

    public BazaarChart chart(Metric metric) {
        if (samples.isEmpty()) return null;
        // Spans the whole history with 5 ticks in UTC, and is null when no sample has a valid
        // value.
        Plot plot = plot(metric, samples.getFirst().time(), samples.getLast().time(), 5, false, ZoneOffset.UTC);
        return plot == null ? null : plot.chart();
    }

    public Plot plot(Metric metric, Instant from, Instant to, int ticks, boolean compare, ZoneId zone) {
        // The window is inclusive at both ends, and samples whose metric is invalid are excluded
        // before scaling.
        List<Sample> visible = samples.stream()
            .filter(sample -> !sample.time().isBefore(from) && !sample.time().isAfter(to) && valid(value(sample, metric)))
            .toList();
        if (visible.isEmpty()) return null;
        double min = Double.POSITIVE_INFINITY;
        // Starting at 0 is sound because valid values are never negative.
        double max = 0;
        for (Sample sample : visible) {
            double value = value(sample, metric);
            min = Math.min(min, value);
            max = Math.max(max, value);
            double other = value(sample, metric.counterpart());
            if (compare && valid(other)) {
                min = Math.min(min, other);
                max = Math.max(max, other);
            }
        }
        // The padding keeps high above low even on flat data. For min 100 and max 200, padding is
        // 5, giving 95..205. For a flat 100, it is max(0, 0.1) = 0.1, giving 99.9..100.1.
        double padding = Math.max((max - min) * 0.05, Math.max(.01, max * .001));
        double low = Math.max(0, min - padding);
        double high = max + padding;
        long first = from.toEpochMilli();
        long last = to.toEpochMilli();
        List<BazaarChart.Point> points = points(visible, metric, first, last, low, high);
        List<BazaarChart.Point> secondary = compare
            ? points(visible, metric.counterpart(), first, last, low, high) : List.of();
        ArrayList<BazaarChart.Label> labels = new ArrayList<>();
        // Five labels from high at fraction 0 down to low at fraction 1, matching the top-down y
        // of the points.
        for (int i = 0; i <= 4; i++) {
            double value = high - (high - low) * i / 4;
            labels.add(new BazaarChart.Label(i / 4., BazaarChart.shortNumber(value), value));
        }
        ArrayList<String> times = new ArrayList<>();
        DateTimeFormatter format = DateTimeFormatter
            .ofPattern(last - first <= 86_400_000 ? "HH:mm" : "MM/dd HH:mm").withZone(zone);
        // Clamping to at least 2 keeps ticks - 1 non-zero, so the first and last ticks land
        // exactly on from and to.
        ticks = Math.clamp(ticks, 2, 7);
        for (int i = 0; i < ticks; i++) {
            times.add(format.format(Instant.ofEpochMilli(first + (last - first) * i / (ticks - 1))));
        }
        return new Plot(new BazaarChart(points, labels, List.copyOf(times), visible.size(), 5),
            secondary, visible, first, last);
    }

    private static List<BazaarChart.Point> points(List<Sample> samples, Metric metric, long first, long last,
                                                  double low, double high) {
        return samples.stream()
            .filter(sample -> valid(value(sample, metric)))
            .map(sample -> new BazaarChart.Point(last == first ? .5
            : (double) (sample.time().toEpochMilli() - first) / (last - first),
            (high - value(sample, metric)) / (high - low))).toList();
    }

    public static double value(Sample sample, Metric metric) {
        return switch (metric) {
            case BUY_PRICE -> sample.buy();
            case SELL_PRICE -> sample.sell();
            case BUY_VOLUME -> sample.sellVolume();
            case SELL_VOLUME -> sample.buyVolume();
            case INSTANT_BUY_VOLUME -> sample.buyMovingWeek();
            case INSTANT_SELL_VOLUME -> sample.sellMovingWeek();
        };
    }

    public record Plot(BazaarChart chart, List<BazaarChart.Point> comparison,
                       List<Sample> samples, long from, long to) {
        public Sample nearest(double fraction) {
            // Binary search for the first sample at or after the target time, then step back when
            // the previous one is strictly closer. With from 0, to 1000 and fraction 0.5, the
            // target is 500. With samples at 400 and 700, the search lands on 700, but 100 < 200,
            // so 400 wins. Ties go to the later sample. Samples must be time-sorted and non-empty,
            // which plot guarantees.
            long at = from + Math.round(Math.clamp(fraction, 0, 1) * (to - from));
            int low = 0;
            int high = samples.size() - 1;
            while (low < high) {
                int mid = (low + high) / 2;
                if (samples.get(mid).time().toEpochMilli() < at) low = mid + 1; else high = mid;
            }
            if (low > 0 && at - samples.get(low - 1).time().toEpochMilli()
                < samples.get(low).time().toEpochMilli() - at) low--;
            return samples.get(low);
        }
    }
}
