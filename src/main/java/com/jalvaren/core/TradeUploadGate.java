/*
 * Decides when to upload the offered trade items: only when the offer differs slot by slot from
 * the last accepted snapshot, or when a retry after a failure is due. shouldUpload records the
 * snapshot and clears the retry, and failed schedules the retry 2 seconds later.
 */
package com.jalvaren.core;

import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.UnaryOperator;

/** Uploads only changed open-trade inventories, with a delayed retry after failure. */
public final class TradeUploadGate<T> {
	public static final long RETRY_DELAY_MS = 2_000;
	private final BiPredicate<T, T> sameSlot;
	private final UnaryOperator<T> snapshot;
	private List<T> lastOffered = List.of();
	private long retryAfter;

	public TradeUploadGate(BiPredicate<T, T> sameSlot, UnaryOperator<T> snapshot) {
		this.sameSlot = sameSlot;
		this.snapshot = snapshot;
	}

	public boolean shouldUpload(List<T> offered, long now) {
		// retryAfter 0 means no retry is pending.
		boolean retryDue = retryAfter != 0 && now >= retryAfter;
		if (!retryDue && sameOffer(offered))
			return false;
		// Stores copies made by snapshot, so later changes to the items don't affect the
		// comparison.
		lastOffered = offered.stream().map(snapshot).toList();
		retryAfter = 0;
		return true;
	}

	public void failed(long now) {
		retryAfter = now + RETRY_DELAY_MS;
	}

	/** A same-state retry waits for this time without consuming it. */
	public boolean isRetryDue(long now) {
		return retryAfter != 0 && now >= retryAfter;
	}

	/** Returns the immutable offer accepted by the last upload attempt. */
	public List<T> lastOffered() {
		return lastOffered;
	}

	public void reset() {
		lastOffered = List.of();
		retryAfter = 0;
	}

	private boolean sameOffer(List<T> offered) {
		// Compared by index, so a size change or a reordering counts as a new offer.
		if (offered.size() != lastOffered.size())
			return false;
		for (int index = 0; index < offered.size(); index++)
			if (!sameSlot.test(offered.get(index), lastOffered.get(index)))
				return false;
		return true;
	}
}
