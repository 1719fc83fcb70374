/*
 * Delays forwarding a trade-completed chat message until every upload queued before it has
 * finished. lastQueued and lastFinished hold the highest sequence numbers seen. hold returns a
 * token, uploadFinished returns the forwards that are now released, and timeout hands back one
 * forward by token.
 */
package com.jalvaren.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds a trade completion message until the uploads queued before it have finished. */
public final class TradeChatHold {
	/** Maximum time a completion message is held. */
	public static final long MAX_HOLD_MS = 5_000;
	/** Returned when no hold was created. */
	public static final long NOT_HELD = -1;

	private record Held(long waitFor, Runnable forward) {
	}

	/**
	 * Insertion order keeps released forwards in the order they were held.
	 */
	private final Map<Long, Held> held = new LinkedHashMap<>();
	private long lastQueued;
	private long lastFinished;
	private long nextToken;

	public static boolean isTradeCompletion(String chat) {
		// Strips § colour-code pairs before matching the prefix.
		return chat != null && chat.replaceAll("§.", "").startsWith("Trade completed with ");
	}

	public synchronized void uploadQueued(long sequence) {
		lastQueued = Math.max(lastQueued, sequence);
	}

	/** Holds a trade completion only while queued uploads are still unfinished. */
	public synchronized long hold(String chat, Runnable forward) {
		// Nothing is held when all queued uploads are finished or the message isn't a completion.
		if (lastFinished >= lastQueued || !isTradeCompletion(chat))
			return NOT_HELD;
		var token = nextToken++;
		// Waits for the lastQueued value at this moment: with 7 queued and 5 finished, it is
		// released by uploadFinished(7) or higher.
		held.put(token, new Held(lastQueued, forward));
		return token;
	}

	/** Returns held completions ready for delivery. */
	public synchronized List<Runnable> uploadFinished(long sequence) {
		lastFinished = Math.max(lastFinished, sequence);
		var released = new ArrayList<Runnable>();
		var iterator = held.values().iterator();
		while (iterator.hasNext()) {
			var hold = iterator.next();
			if (hold.waitFor <= lastFinished) {
				released.add(hold.forward);
				iterator.remove();
			}
		}
		return released;
	}

	/** Releases the hold for the given token, if it is still held. */
	public synchronized Runnable timeout(long token) {
		// Null if uploadFinished already released it, so each forward is handed out only once.
		var hold = held.remove(token);
		return hold == null ? null : hold.forward;
	}

	public synchronized boolean isHolding() {
		return !held.isEmpty();
	}
}
