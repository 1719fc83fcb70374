/* Stand-in for the game's GUI event listener type: not the real class. */
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
