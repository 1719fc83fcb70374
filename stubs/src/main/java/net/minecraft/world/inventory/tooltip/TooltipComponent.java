/* Stand-in for the game's tooltip data type: not the real class. */
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
