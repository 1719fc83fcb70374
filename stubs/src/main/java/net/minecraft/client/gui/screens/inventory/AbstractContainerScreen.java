/*
 * Stand-in for the game's container screen: not the real class. It lays the menu's slots out in
 * 18-pixel cells around the screen's centre, finds the hovered slot while drawing, and sets the
 * hovered item's name as the frame's tooltip in extractTooltip.
 */
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    /** Left edge of the 176-pixel-wide menu panel. */
    public int leftPos() {
        return (width - 176) / 2;
    }

    /** Top edge of the menu panel. */
    public int topPos() {
        return (height - 166) / 2;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(leftPos(), topPos(), leftPos() + 176, topPos() + 166, 0xFFC6C6C6);
        graphics.text(font, title, leftPos() + 8, topPos() + 6, 0xFF404040, false);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            int x = leftPos() + slot.x;
            int y = topPos() + slot.y;
            graphics.fill(x, y, x + 16, y + 16, slot.hasItem() ? 0xFF6B8E23 : 0xFF8B8B8B);
            if (mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16) hoveredSlot = slot;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        extractTooltip(graphics, mouseX, mouseY);
    }

    protected void extractTooltip(GuiGraphicsExtractor graphics, int x, int y) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty()) {
            graphics.setTooltipForNextFrame(font, List.of(hoveredSlot.getItem().getHoverName()), Optional.empty(),
                    x, y, null);
        }
    }
}
