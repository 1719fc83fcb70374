/*
 * Holds description modifications sent back by the server. Per-item lines go into
 * DescriptionHandler.tooltipItemIdMap, and an extra trailing array becomes the panel for the
 * current screen. Panels are cached by title so that reopening a screen can show the last panel at
 * once, but only if they hold no one-time actions. openPanel and closePanel track the active
 * screen by object identity.
 */
package com.jalvaren.core;

import VelviTra.handlers.DescriptionHandler;
import VelviTra.handlers.DescriptionHandler.DescModification;
import VelviTra.handlers.DescriptionHandler.DescriptionRefreshCallback;
import VelviTra.network.WSClient;

import com.jalvaren.models.TextElement;
import com.google.gson.JsonParseException;

/** Applies tooltip descriptions while remembering the latest panel. */
public final class DescriptionState {
	private static final DescModification[] EMPTY_PANEL = new DescModification[0];
	private static final BoundedLruMap<String, DescModification[]> panels = new BoundedLruMap<>(64);
	private static DescModification[] panel = EMPTY_PANEL;
	private static DescriptionRefreshCallback callback;
	private static Object currentScreen;

	private DescriptionState() {
	}

	public static DescModification[] panel() {
		return panel;
	}

	/** Restores a retained panel only when the active screen changed. */
	public static DescModification[] openPanel(String title, Object screen) {
		// Identity check: repeated calls for the same screen keep the panel set by apply instead
		// of reloading the cached one.
		if (currentScreen != screen) {
			currentScreen = screen;
			panel = panels.getOrDefault(title, EMPTY_PANEL);
		}
		return panel;
	}

	/** Forgets the active screen only if it is still the closed one. */
	public static void closePanel(Object screen) {
		if (currentScreen == screen)
			currentScreen = null;
	}

	public static void setRefreshCallback(DescriptionRefreshCallback listener) {
		callback = listener;
	}

	/** Stores per-item modifications and caches the trailing panel by title when it is cacheable. */
	public static void apply(DescriptionRequest request, DescModification[][] response) {
		// Response entries line up with itemIds by slot, so response must be at least as long;
		// empty ids are skipped.
		for (int slot = 0; slot < request.itemIds().length; slot++) {
			var id = request.itemIds()[slot];
			if (!id.isEmpty())
				DescriptionHandler.tooltipItemIdMap.put(id, response[slot]);
		}
		// A panel exists only when response has more entries than ids; with 3 ids and 4 arrays it
		// is response[3].
		panel = response.length > request.itemIds().length ? response[response.length - 1] : EMPTY_PANEL;
		if (panel == null)
			panel = EMPTY_PANEL;
		// Panels that are empty or can't be cached remove the old entry, so a stale panel isn't
		// restored for this title.
		if (panel.length > 0 && canCache(panel))
			panels.put(request.title(), panel);
		else
			panels.remove(request.title());
		if (callback != null)
			callback.onDescriptionRefresh(request.itemIds(), request.title());
	}

	/** Rejects panels with suggest, sign-filling or bazaar-order actions, or with unparseable JSON. */
	private static boolean canCache(DescModification[] lines) {
		for (var line : lines) {
			if ("SUGGEST".equals(line.type))
				return false;
			// Only values starting with "[" after trimming are parsed as TextElement arrays; other
			// values never block caching.
			if (line.value == null || !line.value.trim().startsWith("["))
				continue;
			try {
				for (var element : WSClient.gson.fromJson(line.value, TextElement[].class)) {
					if (element == null || element.onClick == null)
						continue;
					var action = element.onClick.trim();
					if (action.startsWith("fillsign:") || action.startsWith("suggest:")
							|| action.startsWith("/cofl bzorder"))
						return false;
				}
			} catch (JsonParseException error) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears tooltip data and the panel cache, then tells the callback with no item ids.
	 */
	public static void reset() {
		DescriptionHandler.emptyTooltipData();
		panels.clear();
		panel = EMPTY_PANEL;
		currentScreen = null;
		if (callback != null)
			callback.onDescriptionRefresh(new String[0], "");
	}
}
