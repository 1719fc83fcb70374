/*
 * Stand-in for the game client: not the real game. It holds the window, font, GUI and, once a
 * world is joined, the player, game mode and connection. execute queues tasks; tick is one turn
 * of the host's loop: it runs the queued tasks, then fires the end-of-tick event.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Window window = new Window(480, 320);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private ClientPacketListener connection;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The host's part: the player joins a world. */
    public void joinWorld() {
        player = new LocalPlayer(this);
        gameMode = new MultiPlayerGameMode();
        connection = new ClientPacketListener();
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
