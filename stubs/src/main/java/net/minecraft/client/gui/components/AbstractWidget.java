/*
 * Stand-in for the game's widget: not the real class. It draws itself as a box with its message
 * and takes a left click inside it while visible and active.
 */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import java.util.List;

public abstract class AbstractWidget implements GuiEventListener {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private Component message;
    private Tooltip tooltip;
    public boolean active = true;
    public boolean visible = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        var font = Minecraft.getInstance().font;
        boolean hovered = isMouseOver(mouseX, mouseY);
        graphics.fill(x, y, x + width, y + height, active ? (hovered ? 0xFF5A6A88 : 0xFF3C4658) : 0xFF222833);
        String text = font.plainSubstrByWidth(message.getString(), width - 4);
        graphics.text(font, text, x + (width - font.width(text)) / 2, y + (height - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
        if (hovered && tooltip != null) {
            graphics.setComponentTooltipForNextFrame(font, List.of(tooltip.message()), mouseX, mouseY);
        }
    }

    /**
     * Unlike the game's widget, a press here plays no click sound.
     */
    public boolean mouseClicked(MouseButtonEvent event) {
        if (!active || event.button() != 1 || !isMouseOver(event.x(), event.y())) return false;
        onClick();
        return true;
    }

    protected abstract void onClick();
}
