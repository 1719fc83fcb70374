/*
 * Decides whether an opened container is uploaded: player inventory and trade screens always are,
 * and other containers only when a slot before the last 36 holds an item.
 */
package com.jalvaren.core;

/** Decides which container openings are worth uploading. */
public final class ChestOpenPolicy {
	private ChestOpenPolicy() {
	}

	/** Empty when every slot above the vanilla player inventory is empty. */
	public static boolean isChestPartEmpty(boolean[] slotEmpty) {
		// With fewer than 36 slots this is negative, and the chest part counts as empty.
		int chestSlots = slotEmpty.length - 36;
		for (int i = 0; i < chestSlots; i++)
			if (!slotEmpty[i])
				return false;
		return true;
	}

	public static boolean shouldUploadOnOpen(boolean[] slotEmpty, boolean playerInventoryScreen, boolean tradeMenu) {
		return playerInventoryScreen || tradeMenu || !isChestPartEmpty(slotEmpty);
	}
}
