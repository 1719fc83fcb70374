/*
 * Stand-in for the local player: not the real class. It keeps the open menu and the chat messages
 * shown to it; closing the container closes the screen.
 */
package net.minecraft.client.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class LocalPlayer {
    private final Minecraft minecraft;
    private final List<Component> chat = new CopyOnWriteArrayList<>();
    public AbstractContainerMenu containerMenu;

    public LocalPlayer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void displayClientMessage(Component message, boolean overlay) {
        chat.add(message);
    }

    /** The messages shown in chat, oldest first. */
    public List<Component> chat() {
        return chat;
    }

    public void closeContainer() {
        containerMenu = null;
        minecraft.gui.setScreen(null);
    }
}
