/*
 * Stand-in for the game's screen: not the real class. The host inits it at the window's size,
 * which fires Fabric's AFTER_INIT; it keeps its widgets, draws them after its background and hands
 * a mouse click to the widget under it; removed fires the screen's Fabric remove event.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
    protected final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private GuiEventListener focused;
    private Event<ScreenEvents.Remove> removeEvent = newRemoveEvent();
    public int width;
    public int height;
    protected Font font;

    protected Screen(Component title) {
        this.title = title;
    }

    private static Event<ScreenEvents.Remove> newRemoveEvent() {
        return new Event<>(listeners -> screen -> listeners.forEach(listener -> listener.onRemove(screen)));
    }

    public Component getTitle() {
        return title;
    }

    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        this.removeEvent = newRemoveEvent();
        clearWidgets();
        init();
        // Only AFTER_INIT fires. The BEFORE_INIT event, which the game fires ahead of init(), is
        // never invoked here.
        ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), this, width, height);
    }

    protected void init() {
    }

    protected void repositionElements() {
        init(width, height);
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> children() {
        return List.copyOf(widgets);
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener focused) {
        this.focused = focused;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractBackground(graphics, mouseX, mouseY, delta);
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.visible) widget.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            if (widget.mouseClicked(event)) {
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    /**
     * Always false here, whereas the game hands a release to the focused widget.
     */
    public boolean mouseReleased(MouseButtonEvent event) {
        return false;
    }

    /**
     * Always false here, whereas the game passes a scroll to the child under the mouse.
     */
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return false;
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void onClose() {
        Minecraft.getInstance().gui.setScreen(null);
    }

    public void removed() {
        removeEvent.invoker().onRemove(this);
    }

    public Event<ScreenEvents.Remove> fabric_getRemoveEvent() {
        return removeEvent;
    }
}
