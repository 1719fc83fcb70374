/*
 * Links a flip to the auction screen opened for it so later lookups can find the flip. opened or
 * commandSent sets requestedAuction, containerOpened binds it to the next new menu and clears it,
 * and forScreen resolves through that binding or an item-uuid memory. Both maps keep 16 entries,
 * and a flip expires 300 seconds after opening. All methods synchronize on the class.
 */
package com.jalvaren.core;

import VelviTra.commands.models.FlipData;

/** Keeps the full FlipData seen when a viewauction command was opened. */
public final class FlipMessages {
	static final int MAX_ENTRIES = 16;
	static final long FLIP_TTL_MS = 300_000;
	private static final String VIEW_AUCTION = "/viewauction ";
	private record Remembered(FlipData flip, long openedAt) {
	}

	private static final BoundedLruMap<String, Remembered> flipByAuction = new BoundedLruMap<>(MAX_ENTRIES);
	private static final BoundedLruMap<String, String> auctionByItem = new BoundedLruMap<>(MAX_ENTRIES);
	private static String requestedAuction;
	private static Object screenMenu;
	private static String screenAuction;

	private FlipMessages() {
	}

	public static synchronized void opened(FlipData flip, long now) {
		if (flip == null || flip.Id == null)
			return;
		flipByAuction.put(flip.Id, new Remembered(flip, now));
		requestedAuction = flip.Id;
	}

	public static synchronized void commandSent(String command) {
		// Only records the auction id after the prefix; no flip is stored here.
		if (command != null && command.startsWith(VIEW_AUCTION))
			requestedAuction = command.substring(VIEW_AUCTION.length()).trim();
	}

	/** Binds the requested auction to a newly opened screen. */
	public static synchronized void containerOpened(Object menu, boolean auctionScreen) {
		// A menu reported again is ignored, so its binding isn't replaced by a null request.
		if (menu == null || menu == screenMenu)
			return;
		screenMenu = menu;
		// A screen that isn't an auction screen still uses up the pending request.
		screenAuction = auctionScreen ? requestedAuction : null;
		requestedAuction = null;
	}

	public static synchronized FlipData forScreen(Object menu, String itemUuid, long now) {
		var auction = menu != null && menu == screenMenu ? screenAuction : null;
		// Remembers uuid to auction, so a later screen without a binding can still find the flip
		// by item.
		if (auction != null && itemUuid != null)
			auctionByItem.put(itemUuid, auction);
		if (auction == null && itemUuid != null)
			auction = auctionByItem.get(itemUuid);
		if (auction == null)
			return null;
		var remembered = flipByAuction.get(auction);
		// A flip opened at 1000 is returned up to now = 301000 inclusive.
		return remembered != null && now - remembered.openedAt() <= FLIP_TTL_MS ? remembered.flip() : null;
	}

	static synchronized int size() {
		return Math.max(flipByAuction.size(), auctionByItem.size());
	}

	static synchronized void clear() {
		flipByAuction.clear();
		auctionByItem.clear();
		requestedAuction = null;
		screenMenu = null;
		screenAuction = null;
	}
}
