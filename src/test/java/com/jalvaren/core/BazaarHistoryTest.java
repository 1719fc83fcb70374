/*
 * Checks the history data rules without network or screens: parsing API rows into samples,
 * plotting a metric over a time range, finding the sample nearest a chart position, finding gaps
 * and filling them with windowed fetches. Times are fixed offsets from END, and the recovery tests
 * pass a fetch lambda that records each window it is asked for.
 */
package com.jalvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/** The rules under the history screen: parsing, plotting, the nearest sample and gap recovery. */
class BazaarHistoryTest {
    static final Instant END = Instant.parse("2026-03-01T12:00:00Z");

    /**
     * Sell is 1 and the volumes 2 and 3, so the test can tell the fields apart.
     */
    static String row(String timestamp, double buy) {
        return "{\"timestamp\":\"" + timestamp + "\",\"buy\":" + buy + ",\"sell\":1,\"buyVolume\":2,\"sellVolume\":3}";
    }

    static BazaarHistory.Sample sample(Instant time, double buy) {
        return new BazaarHistory.Sample(time, buy, buy, 1, 1);
    }

    /** Samples every minute from, inclusive, to to, inclusive. */
    static BazaarHistory minutes(Instant from, Instant to) {
        List<BazaarHistory.Sample> samples = new ArrayList<>();
        for (Instant at = from; !at.isAfter(to); at = at.plusSeconds(60)) samples.add(sample(at, 5));
        return new BazaarHistory(samples);
    }

    @Test
    void parseKeepsWellFormedRowsInTimeOrderWithTheLastOfEachTimestamp() {
        // The row without Z is read as UTC; of the two 10:05 rows the later one, buy 4, wins; the
        // negative price, bad time, priceless row and bare 7 are dropped; the rest is sorted by
        // time. A negative buyMovingWeek becomes NaN while sellMovingWeek 9 is kept.
        BazaarHistory history = BazaarHistory.parse("[" + String.join(",",
                row("2026-03-01T10:05:00Z", 3), row("2026-03-01T10:00:00", 1), row("2026-03-01T10:05:00Z", 4),
                row("2026-03-01T10:06:00Z", -1), row("not a time", 1), "{\"timestamp\":\"2026-03-01T10:07:00Z\"}", "7",
                "{\"timestamp\":\"2026-03-01T10:08:00Z\",\"buy\":1,\"sell\":1,\"buyVolume\":1,\"sellVolume\":1,"
                        + "\"buyMovingWeek\":-5,\"sellMovingWeek\":9}") + "]");
        assertEquals(List.of(Instant.parse("2026-03-01T10:00:00Z"), Instant.parse("2026-03-01T10:05:00Z"),
                Instant.parse("2026-03-01T10:08:00Z")), history.samples().stream().map(BazaarHistory.Sample::time).toList());
        assertEquals(4, history.samples().get(1).buy());
        assertTrue(Double.isNaN(history.samples().get(2).buyMovingWeek()));
        assertEquals(9, history.samples().get(2).sellMovingWeek());
        // BUY_VOLUME reads 3 here, the row's sellVolume, not its buyVolume of 2.
        assertEquals(3, BazaarHistory.value(history.samples().getFirst(), BazaarHistory.Metric.BUY_VOLUME));
        // An array of 10,001 entries is refused outright.
        assertThrows(IllegalArgumentException.class, () -> BazaarHistory.parse("[" + "1,".repeat(10_000) + "1]"));
    }

    @Test
    void plotPadsTheRangeComparesAndClampsTicks() {
        BazaarHistory history = new BazaarHistory(List.of(sample(END.minusSeconds(600), 100),
                new BazaarHistory.Sample(END, 200, 300, 1, 1), sample(END.plusSeconds(1), 900)));
        // The sample one second after END is outside the range, so prices run 100 to 200; padding
        // 5% of the span on each side gives labels 205 and 95, span 110, and y runs down from the
        // top: (205 - 100) / 110 for the first point. A tick count of 1 still gives two captions.
        BazaarHistory.Plot plot = history.plot(BazaarHistory.Metric.BUY_PRICE, END.minusSeconds(600), END, 1, false, ZoneOffset.UTC);
        assertEquals(205, plot.chart().labels().getFirst().value(), 1e-9);
        assertEquals(95, plot.chart().labels().getLast().value(), 1e-9);
        assertEquals(List.of("11:50", "12:00"), plot.chart().times());
        assertEquals(List.of(new BazaarChart.Point(0, 105 / 110.0), new BazaarChart.Point(1, 5 / 110.0)), plot.chart().points());
        // With compare on, sell at 300 widens the top to 300 + 10 = 310, and a tick count of 20 is
        // cut to seven captions.
        BazaarHistory.Plot compared = history.plot(BazaarHistory.Metric.BUY_PRICE, END.minusSeconds(600), END, 20, true, ZoneOffset.UTC);
        assertEquals(310, compared.chart().labels().getFirst().value(), 1e-9);
        assertEquals(2, compared.comparison().size());
        assertEquals(7, compared.chart().times().size());
        // A flat series still gets a span, its top label 100.1, and a two-day range adds the month
        // and day to each caption.
        BazaarHistory flat = new BazaarHistory(List.of(sample(END.minus(Duration.ofDays(2)), 100), sample(END, 100)));
        BazaarHistory.Plot level = flat.plot(BazaarHistory.Metric.BUY_PRICE, END.minus(Duration.ofDays(2)), END, 2, false, ZoneOffset.UTC);
        assertEquals(100.1, level.chart().labels().getFirst().value(), 1e-9);
        assertEquals("03/01 12:00", level.chart().times().getLast());
        assertEquals(null, flat.plot(BazaarHistory.Metric.INSTANT_BUY_VOLUME, END.minus(Duration.ofDays(2)), END, 2, false, ZoneOffset.UTC));
    }

    @Test
    void nearestPicksTheCloserSampleAndTheLaterOnATie() {
        Instant zero = Instant.EPOCH;
        // Positions are fractions of 0 to 1000 ms: 0.5 is 100 ms from the first sample and 200
        // from the second, 0.55 is 150 from both and picks the later, and positions outside 0 to 1
        // clamp to the ends.
        BazaarHistory.Plot plot = new BazaarHistory.Plot(null, List.of(),
                List.of(sample(zero.plusMillis(400), 1), sample(zero.plusMillis(700), 2)), 0, 1000);
        assertEquals(1, plot.nearest(0.5).buy());
        assertEquals(2, plot.nearest(0.55).buy());
        assertEquals(1, plot.nearest(-3).buy());
        assertEquals(2, plot.nearest(7).buy());
    }

    @Test
    void missingFindsLeadingInnerAndTailGapsByTheRangeTolerance() {
        Instant from = END.minus(Duration.ofDays(1));
        // The 15-minute leading gap and the 15-minute gap after END minus an hour stay within the
        // daily tolerance, while the gaps of 20 and 25 minutes and the long one after the first
        // sample are reported, each between its neighbouring samples, the last ending at END.
        BazaarHistory history = new BazaarHistory(List.of(sample(from.plusSeconds(15 * 60), 1),
                sample(END.minusSeconds(3600), 1), sample(END.minusSeconds(2700), 1), sample(END.minusSeconds(1500), 1)));
        assertEquals(List.of(new BazaarHistoryRecovery.Interval(from.plusSeconds(15 * 60), END.minusSeconds(3600)),
                new BazaarHistoryRecovery.Interval(END.minusSeconds(2700), END.minusSeconds(1500)),
                new BazaarHistoryRecovery.Interval(END.minusSeconds(1500), END)),
                BazaarHistoryRecovery.missing(history, BazaarHistoryClient.Range.DAY, END));
        assertEquals(List.of(new BazaarHistoryRecovery.Interval(from, END)),
                BazaarHistoryRecovery.missing(new BazaarHistory(List.of()), BazaarHistoryClient.Range.DAY, END));
    }

    @Test
    void recoveryAsksForTheNewestWindowsFirstAndMergesThem() throws Exception {
        List<BazaarHistoryRecovery.Interval> asked = new ArrayList<>();
        // END plus 30 s rounds the fetch end up to the next minute, and the newest window is asked
        // first; of the minutes fetched, only the 60 inside the hour ending at END plus 30 s are
        // kept.
        BazaarHistory recovered = BazaarHistoryRecovery.recover(new BazaarHistory(List.of(sample(END.minusSeconds(1800), 1))),
                BazaarHistoryClient.Range.HOUR, END.plusSeconds(30), (from, to) -> {
                    asked.add(new BazaarHistoryRecovery.Interval(from, to));
                    return CompletableFuture.completedFuture(minutes(from, to));
                }).get();
        assertEquals(List.of(new BazaarHistoryRecovery.Interval(END.minusSeconds(1800), END.plusSeconds(60)),
                new BazaarHistoryRecovery.Interval(END.minusSeconds(3600), END.minusSeconds(1800))), asked);
        assertEquals(60, recovered.samples().size(), "samples outside the range are dropped");
        assertEquals(END.plusSeconds(30), recovered.requestedEnd());
    }

    @Test
    void recoveryStopsAtTheRequestBudgetOrAfterAFailedBatch() throws Exception {
        List<Instant> asked = new ArrayList<>();
        // Empty replies never close the gap, so the month range runs until the request budget is
        // spent, starting at END.
        BazaarHistoryRecovery.recover(new BazaarHistory(List.of()), BazaarHistoryClient.Range.MONTH, END, (from, to) -> {
            asked.add(to);
            return CompletableFuture.completedFuture(new BazaarHistory(List.of()));
        }).get();
        assertEquals(BazaarHistoryRecovery.MAX_REQUESTS, asked.size());
        assertEquals(END, asked.getFirst());

        asked.clear();
        // The second window fails: the rest of its batch is still sent and kept, but no further
        // batch is asked for.
        BazaarHistory partial = BazaarHistoryRecovery.recover(new BazaarHistory(List.of()), BazaarHistoryClient.Range.DAY, END,
                (from, to) -> {
                    asked.add(to);
                    return asked.size() == 2 ? CompletableFuture.failedFuture(new RuntimeException("down"))
                            : CompletableFuture.completedFuture(minutes(from, to));
                }).get();
        assertEquals(BazaarHistoryRecovery.PARALLEL_REQUESTS, asked.size());
        assertEquals(2 * 51, partial.samples().size(), "the batch's good windows are kept");
    }
}
