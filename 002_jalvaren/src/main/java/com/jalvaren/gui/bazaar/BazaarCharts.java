/*
 * Links bazaar graph items to the client in two ways: as parsed hover charts, and through a key or
 * mouse binding that opens a history screen for the hovered item. initialize must run first, since
 * it registers the binding that tick, handleKey, handleMouse and releaseMouse all read. chart
 * parses an item's name and lore into a BazaarChartTooltip and caches it per stack. The open path
 * checks screen and player state, resolves a target from the item's custom data and shows
 * BazaarHistoryScreen. The shared held flag is set on opening and cleared on release, so holding
 * the key opens only one screen.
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

import org.lwjgl.glfw.GLFW;

/**
 * Turns bazaar graph items into hover charts and handles the key that opens
 * the bazaar history screen.
 */
public final class BazaarCharts {
    /**
     * Weakly keyed, so entries go away once their stacks are no longer referenced elsewhere; each
     * entry is still checked against the current name and lore.
     */
    private static final Map<ItemStack, Cached> CACHE = new WeakHashMap<>();
    private static KeyMapping graphsKey;
    /**
     * True from a successful open until the binding is seen released, either by tick or
     * releaseMouse.
     */
    private static boolean held;

    /**
     * Keeps the name and lore the chart was parsed from, so a stack whose text changed is parsed
     * again. chart is null when parsing failed, so failures are cached too.
     */
    private record Cached(Component name, ItemLore lore,
            BazaarChartTooltip chart) {}

    private BazaarCharts() {}

    public static void initialize(KeyMapping.Category keyCategory) {
        BazaarHistoryClient.warmup(FabricLoader.getInstance().getConfigDir());
        graphsKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "keybinding.coflmod.bazaargraphs", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, keyCategory));
    }

    /**
     * Polls the bound key's physical state each tick, because the release is otherwise only
     * reported for mouse bindings via releaseMouse.
     */
    public static void tick(Minecraft client) {
        if (!graphsKey.isUnbound()) {
            // Resolves the binding's current key from its saved string, so a rebinding made by the
            // user is respected.
            var key = InputConstants.getKey(graphsKey.saveString());
            Window window = client.getWindow();
            // && binds tighter than ||, so each key type is checked with its own API: the keyboard
            // state for KEYSYM and the GLFW button state for MOUSE.
            boolean released = key.getType() == InputConstants.Type.KEYSYM
                    && !InputConstants.isKeyDown(window, key.getValue())
                    || key.getType() == InputConstants.Type.MOUSE
                    && GLFW.glfwGetMouseButton(window.handle(), key.getValue()) != GLFW.GLFW_PRESS;
            // After the release check, queued clicks are drained and discarded; opening is driven
            // only through handleKey and handleMouse.
            if (released) held = false;
        }
        while (graphsKey.consumeClick());
    }

    public static boolean handleKey(AbstractContainerScreen<?> screen, KeyEvent event,
            ItemStack hovered) {
        // The event must match the graph binding and none of the mod's other bindings, so a shared
        // key is left to the other action.
        return open(screen, hovered,
                graphsKey.matches(event) && !conflicts(key -> key.matches(event)));
    }

    public static boolean handleMouse(AbstractContainerScreen<?> screen, MouseButtonEvent event,
            ItemStack hovered) {
        return open(screen, hovered,
                graphsKey.matchesMouse(event) && !conflicts(key -> key.matchesMouse(event)));
    }

    /** Clears the held state when the mouse binding is released. */
    public static void releaseMouse(MouseButtonEvent event) {
        if (graphsKey.matchesMouse(event)) held = false;
    }

    private static boolean open(AbstractContainerScreen<?> screen, ItemStack hovered, boolean matches) {
        Minecraft client = Minecraft.getInstance();
        // Ignores the event while text is being typed, without a live player, game mode or
        // connection, when the screen is not the open container, or while something is carried.
        if (!matches || focusedEditConsumesKeyboard(screen) || client.player == null
                || client.gameMode == null || client.getConnection() == null
                || client.player.containerMenu != screen.getMenu()
                // Don't open while an item is carried.
                || !screen.getMenu().getCarried().isEmpty()) return false;
        // Returns true while the key is held, so the repeated event is still consumed and not
        // passed on to the screen.
        if (held) return true; // Swallow repeats while the key stays held.

        BazaarGraphTarget target = BazaarHistoryClient.resolve(target(hovered));
        if (target == null) return false;
        // held is set only once a target was found and the screen is about to open.
        held = true;
        client.gui.setScreen(new BazaarHistoryScreen(screen, target));
        return true;
    }

    /** Suppresses graph handling exactly when vanilla is editing a text field. */
    private static boolean focusedEditConsumesKeyboard(AbstractContainerScreen<?> screen) {
        return screen.getFocused() instanceof EditBox edit && edit.canConsumeInput();
    }

    private static boolean conflicts(
            Predicate<KeyMapping> presses) {
        // Checks the fixed mod bindings first, then any extra bindings.
        return presses.test(CoflModClient.bestflipsKeyBinding)
                || presses.test(CoflModClient.uploadItemKeyBinding)
                || presses.test(CoflModClient.openSettingsKeyBinding)
                || CoflModClient.additionalKeyBindings.stream().anyMatch(presses);
    }

    /** Builds a local resolver target only from data already present in the item. */
    private static BazaarGraphTarget target(ItemStack stack) {
        // An empty stack yields a null target.
        if (stack.isEmpty()) return null;
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        Map<String, Integer> enchantments = new HashMap<>();
        String id = "";
        if (custom != null) {
            CompoundTag tag = custom.copyTag();
            // Reads from ExtraAttributes when present, and otherwise from the root tag.
            CompoundTag attributes = tag.getCompound("ExtraAttributes").orElse(tag);
            id = attributes.getStringOr("id", "");
            CompoundTag enchantmentTag = attributes.getCompoundOrEmpty("enchantments");
            for (String enchantment : enchantmentTag.keySet()) {
                // A missing or non-integer level is stored as 0.
                enchantments.put(enchantment, enchantmentTag.getIntOr(enchantment, 0));
            }
        }
        // id stays empty when the item has no custom data, leaving the name and enchantments as
        // the only data.
        return BazaarGraphTarget.from(id, stack.getHoverName().getString(), enchantments);
    }

    /** Returns the parsed chart of a bazaar graph item for tooltip rendering, hidden while shift is held. */
    public static BazaarChartTooltip chart(ItemStack stack) {
        Window window = Minecraft.getInstance().getWindow();
        // No chart is shown when the setting is off, when either shift key is held, or on windows
        // narrower than 180 or shorter than 150 scaled pixels.
        if (!CoflModConfig.get().readableBazaarCharts || stack.isEmpty()
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT)
                || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT)
                || window.getGuiScaledWidth() < 180 || window.getGuiScaledHeight() < 150) return null;
        Component name = stack.getHoverName();
        var lore = stack.get(DataComponents.LORE);
        if (lore == null) return null;
        Cached cached = CACHE.get(stack);
        // A cache hit requires both an equal name and equal lore, not just the same stack object.
        if (cached != null && Objects.equals(cached.name(), name) && cached.lore().equals(lore)) {
            return cached.chart();
        }

        // Non-chart names return before caching, so only chart items take up cache slots.
        if (!BazaarChart.isChart(name.getString())) return null;
        var parsed = BazaarChart.parse(name.getString(),
                lore.lines().stream().map(Component::getString).toList());
        String cleanName = BazaarChart.clean(name.getString());
        // The buy colour and the quantity title come from whether the cleaned name contains "Buy"
        // or "Volume".
        BazaarChartTooltip chart = parsed == null ? null
                : new BazaarChartTooltip(parsed, cleanName.contains("Buy"),
                        cleanName.contains("Volume"));

        // Bound the cache size.
        if (CACHE.size() >= 128) CACHE.clear();
        // The whole map is cleared at 128 entries instead of evicting one at a time, which keeps
        // the size bounded at little cost.
        CACHE.put(stack, new Cached(name, lore, chart));
        return chart;
    }
}
