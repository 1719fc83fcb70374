/*
 * Shows bazaar history graphs and readable price-chart tooltips for hovered items in container
 * screens. A key or mouse binding, registered in initialize, is checked by handleKey and
 * handleMouse; open reads the hovered stack's custom data into a graph target and swaps in a
 * BazaarHistoryScreen. The static held latch is set when a screen opens and cleared by tick or
 * releaseMouse once the binding is physically up, so a key kept down opens only one screen. chart
 * parses a stack's name and lore into a tooltip model and memoises the result per stack.
 */
package com.jalvaren.gui.bazaar;

import com.jalvaren.CoflModClient;
import com.jalvaren.config.CoflModConfig;
import com.jalvaren.core.BazaarChart;
import com.jalvaren.core.BazaarGraphTarget;
import com.jalvaren.core.BazaarHistoryClient;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLScancode;

public final class BazaarCharts {
    /**
     * Keyed weakly by the stack object, so entries go once the stack is collected; each entry
     * stores the name and lore it was built from so a reused stack with changed text is parsed
     * again.
     */
    private static final Map<ItemStack, Cached> CACHE = new WeakHashMap<>();
    private static KeyMapping graphsKey;
    private static boolean held;

    private BazaarCharts() {
    }

    public static void initialize(KeyMapping.Category category) {
        // Warmup is passed the loader's config directory before the key is registered.
        BazaarHistoryClient.warmup(FabricLoader.getInstance().getConfigDir());
        graphsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "keybinding.coflmod.bazaargraphs", InputConstants.Type.KEYBOARD, SDLScancode.SDL_SCANCODE_G, category));
    }

    /**
     * Must run every client tick: it clears the held latch on release and drains queued presses,
     * because screens are opened only from handleKey and handleMouse.
     */
    public static void tick(Minecraft client) {
        if (!graphsKey.isUnbound()) {
            InputConstants.Key bound = InputConstants.getKey(graphsKey.saveString());
            // Keyboard bindings are polled directly, while mouse bindings test bit value minus one
            // of the SDL button-state mask; any other input type never counts as released.
            boolean released = bound.getType() == InputConstants.Type.KEYBOARD
                            && !InputConstants.isKeyDown(bound.getValue())
                            || bound.getType() == InputConstants.Type.MOUSE
                            && (SDLMouse.SDL_GetMouseState(null, null) & 1 << bound.getValue() - 1) == 0;
            if (released) {
                held = false;
            }
        }
        // Empty loop body on purpose: consumeClick is called until it reports no more queued
        // presses.
        while (graphsKey.consumeClick()) {
        }
    }

    public static boolean handleKey(AbstractContainerScreen<?> screen, KeyEvent event, ItemStack hovered) {
        // The graph binding yields when any other mod binding matches the same event, so a shared
        // key keeps its other action.
        return open(screen, hovered, graphsKey.matches(event) && !conflicts(key -> key.matches(event)));
    }

    public static boolean handleMouse(AbstractContainerScreen<?> screen, MouseButtonEvent event, ItemStack hovered) {
        return open(screen, hovered,
                graphsKey.matchesMouse(event) && !conflicts(key -> key.matchesMouse(event)));
    }

    /**
     * Lets screens that catch mouse releases clear the latch without waiting for the next tick
     * poll.
     */
    public static void releaseMouse(MouseButtonEvent event) {
        if (graphsKey.matchesMouse(event)) {
            held = false;
        }
    }

    private static boolean open(AbstractContainerScreen<?> screen, ItemStack hovered, boolean matches) {
        Minecraft client = Minecraft.getInstance();
        // Returning false lets the event pass on: when a focused text box is taking input, when
        // there is no player, game mode or connection, when the screen's menu is not the player's
        // open one, or when an item is held on the cursor.
        if (!matches
                || screen.getFocused() instanceof EditBox edit && edit.canConsumeInput()
                || client.player == null
                || client.gameMode == null
                || client.getConnection() == null
                || client.player.containerMenu != screen.getMenu()
                || !screen.getMenu().getCarried().isEmpty()) {
            return false;
        }
        // While the latch is still set the event is consumed but no second screen opens, so key
        // repeat cannot stack screens.
        if (held) {
            return true;
        }
        BazaarGraphTarget target = BazaarHistoryClient.resolve(target(hovered));
        if (target == null) {
            return false;
        }
        // Set only after a target resolves; a miss returns false and leaves the latch clear.
        held = true;
        client.gui.setScreen(new BazaarHistoryScreen(screen, target));
        return true;
    }

    /**
     * Covers the three named bindings plus every entry in additionalKeyBindings; the predicate
     * decides whether key or mouse matching is used.
     */
    private static boolean conflicts(Predicate<KeyMapping> matches) {
        return matches.test(CoflModClient.bestflipsKeyBinding)
                || matches.test(CoflModClient.uploadItemKeyBinding)
                || matches.test(CoflModClient.openSettingsKeyBinding)
                || CoflModClient.additionalKeyBindings.stream().anyMatch(matches);
    }

    /**
     * Returns null for an empty stack; otherwise builds a target from the item id, hover name and
     * enchantment levels, using an empty id and no enchantments when the stack has no custom data.
     */
    private static BazaarGraphTarget target(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        HashMap<String, Integer> enchantments = new HashMap<>();
        String tag = "";
        if (custom != null) {
            CompoundTag data = custom.copyTag();
            // Uses the ExtraAttributes compound when present and falls back to the root tag, so
            // ids stored at either level are found.
            CompoundTag attributes = data.getCompound("ExtraAttributes").orElse(data);
            tag = attributes.getStringOr("id", "");
            CompoundTag values = attributes.getCompoundOrEmpty("enchantments");
            for (String name : values.keySet()) {
                // Non-integer enchantment values are stored as 0.
                enchantments.put(name, values.getIntOr(name, 0));
            }
        }
        return BazaarGraphTarget.from(tag, stack.getHoverName().getString(), enchantments);
    }

    public static BazaarChartTooltip chart(ItemStack stack) {
        // No chart while the setting is off, the stack is empty, or either shift key is held down.
        if (!CoflModConfig.get().readableBazaarCharts
                || stack.isEmpty()
                || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LSHIFT)
                || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RSHIFT)) {
            return null;
        }
        Window window = Minecraft.getInstance().getWindow();
        // Windows smaller than 180 by 150 scaled pixels get no chart.
        if (window.getGuiScaledWidth() < 180 || window.getGuiScaledHeight() < 150) {
            return null;
        }
        Component name = stack.getHoverName();
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore == null) {
            return null;
        }
        Cached previous = CACHE.get(stack);
        if (previous != null && Objects.equals(previous.name(), name) && previous.lore().equals(lore)) {
            return previous.chart();
        }
        // Non-chart names return before anything is cached, so they are checked again on every
        // call.
        if (!BazaarChart.isChart(name.getString())) {
            return null;
        }
        BazaarChart model = BazaarChart.parse(name.getString(),
                lore.lines().stream().map(Component::getString).toList());
        String title = BazaarChart.clean(name.getString());
        // A failed parse is cached as null too, so the same stack is not parsed again; the
        // title decides buy versus sell and whether volume is shown.
        BazaarChartTooltip chart = model == null
                ? null
                : new BazaarChartTooltip(model, title.contains("Buy"), title.contains("Volume"));
        // Clears the whole cache rather than evicting one entry, which keeps it at most 128
        // stacks.
        if (CACHE.size() >= 128) {
            CACHE.clear();
        }
        CACHE.put(stack, new Cached(name, lore, chart));
        return chart;
    }

    private record Cached(Component name, ItemLore lore, BazaarChartTooltip chart) {
    }
}
