/*
 * Repairs a bazaar price history by finding gaps in its sample timeline and fetching the missing
 * time windows from a Fetcher, newest gaps first, with at most MAX_REQUESTS fetches in total.
 * recover puts the initial samples into a State and then runs passes from a coarse level down to
 * level 0. Each pass recomputes the gaps from everything merged so far, cuts them into windows
 * sized by the level, and fetches them three at a time. A failed fetch stops all further requests,
 * but the samples gathered up to that point are still returned.
 */
package com.jalvaren.core;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

/** Fills missing provider samples with a bounded, recency-first repair. */
public final class BazaarHistoryRecovery {
	/**
	 * Request budget shared by every pass through State.remaining.
	 */
	static final int MAX_REQUESTS = 20;
	static final int PARALLEL_REQUESTS = 3;
	/**
	 * Allowed distance from the last sample to end, whatever the range; leading and inner gaps use
	 * gapTolerance instead.
	 */
	private static final Duration TAIL_TOLERANCE = Duration.ofMinutes(5);

	public interface Fetcher {
		CompletableFuture<BazaarHistory> fetch(Instant from, Instant to);
	}

	record Interval(Instant from, Instant to) {
	}

	private static final class State {
		final BazaarHistoryClient.Range range;
		final Instant from;
		final Instant end;
		final Fetcher fetcher;
		/**
		 * Keyed by time, so samples with the same timestamp merge and values() come out in time
		 * order.
		 */
		final TreeMap<Instant, BazaarHistory.Sample> samples = new TreeMap<>();
		int remaining = MAX_REQUESTS;

		State(BazaarHistoryClient.Range range, Instant end, Fetcher fetcher) {
			this.range = range;
			this.from = end.minus(range.duration);
			this.end = end;
			this.fetcher = fetcher;
		}

		BazaarHistory history() {
			return new BazaarHistory(new ArrayList<>(samples.values()), end);
		}

		/**
		 * Drops samples outside [from, end], both ends inclusive. On a duplicate timestamp the
		 * added sample wins, but a non-finite moving-week value keeps the earlier one.
		 */
		void merge(BazaarHistory next) {
			for (BazaarHistory.Sample sample : next.samples())
				if (!sample.time().isBefore(from) && !sample.time().isAfter(end))
					samples.merge(sample.time(), sample,
							(current, added) -> new BazaarHistory.Sample(added.time(), added.buy(), added.sell(), added.buyVolume(),
									added.sellVolume(), Double.isFinite(added.buyMovingWeek()) ? added.buyMovingWeek()
											: current.buyMovingWeek(),
									Double.isFinite(added.sellMovingWeek()) ? added.sellMovingWeek()
											: current.sellMovingWeek()));
		}

		/**
		 * Ends once level drops below zero or the budget is spent; otherwise it fetches this
		 * level's windows and recurses with a smaller level.
		 */
		CompletableFuture<Void> pass(int level) {
			if (level < 0 || remaining == 0)
				return CompletableFuture.completedFuture(null);
			var gaps = missing(history(), range, end);
			if (gaps.isEmpty())
				return CompletableFuture.completedFuture(null);
			var windows = new ArrayList<Interval>();
			var maximum = maximumWindow(level);
			// Gaps are walked from the last one backward, and each gap from right to left, so the
			// newest data is requested first if the budget runs out.
			for (var index = gaps.size() - 1; index >= 0 && windows.size() < remaining; index--) {
				var gap = gaps.get(index);
				for (var right = gap.to(); right.isAfter(gap.from()) && windows.size() < remaining;) {
					var left = right.minus(maximum);
					if (left.isBefore(gap.from()))
						left = gap.from();
					// Bounds are widened to whole minutes, with from floored and to ceiled. At
					// level 0, a gap from 10:03:30 to 10:20:10 becomes one window, 10:03 to 10:21.
					var requestFrom = left.truncatedTo(ChronoUnit.MINUTES);
					var requestTo = right.truncatedTo(ChronoUnit.MINUTES);
					if (requestTo.isBefore(right))
						requestTo = requestTo.plus(1, ChronoUnit.MINUTES);
					windows.add(new Interval(requestFrom, requestTo));
					right = left;
				}
			}
			// The next level looks again at whatever is still missing after this level's fetches.
			return batch(windows, 0).thenCompose(ignored -> pass(level - 1));
		}

		CompletableFuture<Void> batch(List<Interval> windows, int offset) {
			if (offset >= windows.size() || remaining == 0)
				return CompletableFuture.completedFuture(null);
			var batchEnd = Math.min(windows.size(), offset + PARALLEL_REQUESTS);
			var requests = new ArrayList<CompletableFuture<BazaarHistory>>();
			for (var index = offset; index < batchEnd; index++) {
				var window = windows.get(index);
				// Counted before sending, so a request that fails still uses up budget.
				remaining--;
				requests.add(fetcher.fetch(window.from(), window.to()));
			}
			// Runs after every request has settled. Successful results are merged, and any failure
			// sets remaining to 0, which stops later batches and passes.
			return CompletableFuture.allOf(requests.toArray(CompletableFuture[]::new)).handle((ignored, error) -> {
				for (var request : requests)
					if (!request.isCompletedExceptionally())
						merge(request.join());
				if (error != null)
					remaining = 0;
				return null;
			}).thenCompose(ignored -> batch(windows, batchEnd));
		}
	}

	private BazaarHistoryRecovery() {
	}

	public static CompletableFuture<BazaarHistory> recover(BazaarHistory initial, BazaarHistoryClient.Range range,
			Instant end, Fetcher fetcher) {
		var state = new State(range, end, fetcher);
		state.merge(initial);
		// Starts at the range ordinal but never below 1, so even ordinal 0 gets a 50-minute pass
		// before the 25-minute pass.
		return state.pass(Math.max(1, range.ordinal()))
				.thenApply(ignored -> state.history());
	}

	public static boolean incomplete(BazaarHistory history, BazaarHistoryClient.Range range, Instant end) {
		return !missing(history, range, end).isEmpty();
	}

	/**
	 * With no samples in range, the whole range is one gap. For DAY (15-minute tolerance), samples
	 * at 10:00 and 10:20 give a gap from 10:00 to 10:20.
	 */
	static List<Interval> missing(BazaarHistory history, BazaarHistoryClient.Range range, Instant end) {
		var from = end.minus(range.duration);
		var samples = history.samples().stream()
				.filter(sample -> !sample.time().isBefore(from) && !sample.time().isAfter(end)).toList();
		if (samples.isEmpty())
			return List.of(new Interval(from, end));
		var tolerance = gapTolerance(range);
		var gaps = new ArrayList<Interval>();
		var first = samples.getFirst().time();
		if (Duration.between(from, first).compareTo(tolerance) > 0)
			gaps.add(new Interval(from, first));
		for (var index = 1; index < samples.size(); index++) {
			var previous = samples.get(index - 1).time();
			var current = samples.get(index).time();
			if (Duration.between(previous, current).compareTo(tolerance) > 0)
				gaps.add(new Interval(previous, current));
		}
		var last = samples.getLast().time();
		if (Duration.between(last, end).compareTo(TAIL_TOLERANCE) > 0)
			gaps.add(new Interval(last, end));
		return gaps;
	}

	public static Duration gapTolerance(BazaarHistoryClient.Range range) {
		return switch (range) {
		case HOUR -> Duration.ofMinutes(2);
		case DAY -> Duration.ofMinutes(15);
		case WEEK -> Duration.ofHours(3);
		case MONTH -> Duration.ofHours(36);
		};
	}

	/**
	 * Level 1, and every level not listed, maps to 50 minutes.
	 */
	private static Duration maximumWindow(int level) {
		return switch (level) {
		case 0 -> Duration.ofMinutes(25);
		case 2 -> Duration.ofHours(22);
		case 3 -> Duration.ofDays(6);
		default -> Duration.ofMinutes(50);
		};
	}
}
