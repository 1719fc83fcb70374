/* Stand-in for the game's kinds of slot click: not the real class. */
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE
}
