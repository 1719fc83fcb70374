/*
 * The mod's client entrypoint. It registers the key category and the named key mappings, starts
 * the bazaar charts, and joins the BIN price guard, the stats auto-close and the purchase overlay
 * notice to the host's events. The container screen mixins forward to BazaarCharts and to
 * blocksSlotClick here.
 */
package com.jalvaren;

import com.jalvaren.config.DefaultBinPriceProtectionManager;
import com.jalvaren.core.PurchaseOverlayNotice;
import com.jalvaren.core.StatsAutoClose;
import com.jalvaren.gui.bazaar.BazaarChartRenderer;
import com.jalvaren.gui.bazaar.BazaarChartTooltip;
import com.jalvaren.gui.bazaar.BazaarCharts;
import com.jalvaren.protection.auction.DefaultBinPriceGuard;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.sdl.SDLScancode;

public class CoflModClient implements ClientModInitializer {
    /**
     * These three mappings stay null until onInitializeClient assigns them, and BazaarCharts'
     * conflict check reads them whenever a graph key event arrives.
     */
    public static KeyMapping bestflipsKeyBinding;
    public static KeyMapping uploadItemKeyBinding;
    public static KeyMapping openSettingsKeyBinding;
    /**
     * Anything added to this list also counts as a conflict for the graph binding, so the graph
     * key yields to it.
     */
    public static List<KeyMapping> additionalKeyBindings = new ArrayList<>();
    /**
     * One instance is shared by the command, screen and tick callbacks: arm on a stats command,
     * onContainerScreen when a container screen opens, shouldClose every tick while a screen is
     * up, and onNoScreen once it is gone.
     */
    private static final StatsAutoClose STATS_AUTO_CLOSE = new StatsAutoClose();

    @Override
    public void onInitializeClient() {
        // The category has to exist before unbound and BazaarCharts.initialize register their
        // mappings under it.
        KeyMapping.Category category = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("coflmod", "coflmod"));
        bestflipsKeyBinding = unbound("keybinding.coflmod.bestflips", category);
        uploadItemKeyBinding = unbound("keybinding.coflmod.uploaditem", category);
        openSettingsKeyBinding = unbound("keybinding.coflmod.opensettings", category);
        BazaarCharts.initialize(category);
        // Returning null leaves tooltip data that is not a BazaarChartTooltip for other callbacks
        // to render.
        TooltipComponentCallback.EVENT.register(data -> data instanceof BazaarChartTooltip chart
                ? new BazaarChartRenderer(chart) : null);
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // BazaarCharts.tick runs every tick, whether or not a screen is open, so its latch and
            // queued presses are always handled.
            BazaarCharts.tick(client);
            if (client.gui.screen() == null) {
                STATS_AUTO_CLOSE.onNoScreen();
            } else if (STATS_AUTO_CLOSE.shouldClose(System.currentTimeMillis()) && client.player != null) {
                // closeContainer also reaches the LocalPlayerMixin hook, so the guard learns of an
                // automatic close too.
                client.player.closeContainer();
            }
        });
        ClientSendMessageEvents.COMMAND.register(command -> {
            // The event gives the command without its leading slash, which is why "/" is put back
            // for isStatsCommand.
            if (StatsAutoClose.isStatsCommand("/" + command)) {
                STATS_AUTO_CLOSE.arm(System.currentTimeMillis());
            }
            // Trimming then splitting on whitespace turns "cofl a b" into the arguments ["a",
            // "b"]; an empty command splits to [""], which does not match "cofl".
            String[] words = command.trim().split("\\s+");
            if (words[0].equalsIgnoreCase("cofl")) {
                PurchaseOverlayNotice.forCommand(Arrays.copyOfRange(words, 1, words.length))
                        .ifPresent(notice -> chat(Minecraft.getInstance(), notice));
            }
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (screen instanceof AbstractContainerScreen<?>) {
                STATS_AUTO_CLOSE.onContainerScreen(screen.getTitle().getString(), System.currentTimeMillis());
            }
            // Every screen, container or not, gets a remove listener that passes its title to the
            // guard when it goes away.
            ScreenEvents.remove(screen).register(removed ->
                    DefaultBinPriceGuard.shared().onMenuRemoved(removed.getTitle().getString()));
        });
    }

    /** The mod's named bindings have no default key; they exist for BazaarCharts' conflict check. */
    private static KeyMapping unbound(String name, KeyMapping.Category category) {
        // Key code -1 is the unknown key, so the mapping starts unbound until the player assigns
        // one.
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(name, InputConstants.Type.KEYBOARD, -1, category));
    }

    private static void chat(Minecraft client, String message) {
        // Without a player the message is dropped.
        if (client.player != null) {
            client.player.displayClientMessage(Component.literal(message), false);
        }
    }

    /** A click on a container slot, before it is sent; true drops it. */
    public static boolean blocksSlotClick(AbstractContainerScreen<?> screen, Slot slot) {
        DefaultBinPriceGuard guard = DefaultBinPriceGuard.shared();
        // Control is read from the physical keys at the moment of the click, and either the left
        // or the right key counts.
        boolean ctrl = InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_LCTRL)
                || InputConstants.isKeyDown(SDLScancode.SDL_SCANCODE_RCTRL);
        // When protection is off, the short circuit skips the guard entirely and the click passes.
        if (DefaultBinPriceProtectionManager.isEnabled()
                && guard.blocksClick(screen.getTitle().getString(), screen.getMenu(), slot, ctrl)) {
            chat(Minecraft.getInstance(), guard.blockedMessage());
            return true;
        }
        return false;
    }
}
