/*
 * Maps the selected hotbar index to a slot number, either directly in inventory order or by
 * scanning a menu's slots with a test supplied by the caller.
 */
package com.jalvaren.core;

import java.util.function.IntPredicate;

/** Answers where the player's selected hotbar item lives in the open screen. */
public final class HeldSlot {

    private static final int HOTBAR_SIZE = 9;

    private HeldSlot() {}

    public static Integer inInventoryOrder(int selectedHotbar) {
        // Only indices 0 to 8 pass through. For example, 4 returns 4, while -1 or 9 returns null.
        return selectedHotbar >= 0 && selectedHotbar < HOTBAR_SIZE ? selectedHotbar : null;
    }

    /** The first slot the predicate accepts, or null when none does. */
    public static Integer inMenu(int slots, IntPredicate matchesInventoryStack) {
        for (int slot = 0; slot < slots; slot++) {
            if (matchesInventoryStack.test(slot)) {
                return slot;
            }
        }
        return null;
    }
}
