/* Stand-in for the game's drawn tooltip part: not the real class. */
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ClientTooltipComponent {
    int getWidth(Font font);

    int getHeight(Font font);

    default void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
    }
}
