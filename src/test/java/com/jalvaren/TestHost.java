package com.jalvaren;

import com.sun.net.httpserver.HttpServer;

import example.ExampleRun;
import historyapi.HistoryApiStub;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plays the host in tests: the history stand-in, the mod started from fabric.mod.json, a world.
 * A test class that extends it gets them started once, with a config folder of its own.
 */
public abstract class TestHost {
    public static HttpServer api;
    @TempDir
    protected static Path config;
    protected static Minecraft client;

    @BeforeAll
    static void startHost() throws Exception {
        client = start(config);
    }

    public static Minecraft start(Path configDir) throws Exception {
        System.setProperty("fabric.configDir", configDir.toString());
        api = HistoryApiStub.start(0);
        pointApiAt(api.getAddress().getPort());
        FabricLoader.getInstance().startClient();
        Minecraft client = Minecraft.getInstance();
        client.joinWorld();
        return client;
    }

    public static void pointApiAt(int port) {
        System.setProperty("coflmod.historyApi", "http://127.0.0.1:" + port + "/api");
    }

    /** Opens a chest menu with the items in the given slots, as the server would. */
    public static ContainerScreen open(String title, Object... slotsAndItems) {
        SimpleContainer chest = new SimpleContainer(54);
        for (int i = 0; i < slotsAndItems.length; i += 2) {
            chest.setItem((Integer) slotsAndItems[i], (ItemStack) slotsAndItems[i + 1]);
        }
        ChestMenu menu = new ChestMenu(chest);
        ContainerScreen screen = new ContainerScreen(menu, Component.literal(title));
        Minecraft.getInstance().player.containerMenu = menu;
        Minecraft.getInstance().gui.setScreen(screen);
        return screen;
    }

    public static ItemStack item(String name, String... lore) {
        return new ItemStack(1).set(DataComponents.CUSTOM_NAME, Component.literal(name))
                .set(DataComponents.LORE, new ItemLore(List.of(lore).stream().map(line -> (Component) Component.literal(line)).toList()));
    }

    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        ExampleRun.runLoop(Minecraft.getInstance(), done, "the test's condition");
    }

    /** The texts a frame of the open screen shows with the mouse at x, y. */
    public static List<String> draw(int mouseX, int mouseY) {
        Minecraft client = Minecraft.getInstance();
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(),
                client.getWindow().getGuiScaledHeight(), 1);
        client.gui.screen().extractRenderState(frame, mouseX, mouseY, 0);
        frame.extractDeferredElements();
        return frame.texts();
    }

    public static AbstractWidget widget(String message) {
        return Minecraft.getInstance().gui.screen().children().stream()
                .filter(widget -> widget.getMessage().getString().equals(message)).findFirst().orElseThrow();
    }

    /** A mouse click on the open screen, at the widget with that message or at x, y. */
    public static boolean click(String message, int button) {
        AbstractWidget widget = widget(message);
        return click(widget.getX() + 2, widget.getY() + 2, button);
    }

    public static boolean click(int x, int y, int button) {
        Screen screen = Minecraft.getInstance().gui.screen();
        return screen.mouseClicked(new MouseButtonEvent(x, y, button), false);
    }
}
