/*
 * Drives the default BIN price guard through CoflModClient.blocksSlotClick on Create BIN Auction
 * menus and checks when a submit click is dropped. The guard is one shared object that captures a
 * listing's price as its default, so each test starts with a close and an empty chat. The tests
 * then walk the events that keep or reset that captured default: visiting the price editor,
 * closing, leaving twice and emptying the listed-item slot.
 */
package com.jalvaren.protection.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.jalvaren.CoflModClient;
import com.jalvaren.TestHost;
import com.jalvaren.config.CoflModConfig;
import com.jalvaren.config.DefaultBinPriceProtectionManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.sdl.SDLScancode;

/** The default BIN price guard, joined to the host by the start. */
class DefaultBinPriceGuardTest extends TestHost {
    /**
     * Slot indexes in the menu that createBin opens: 13 holds the listed item, SUBMIT is the
     * button whose lore carries the price, and SET_PRICE leads to the price editor.
     */
    static final int SUBMIT = 29;
    static final int SET_PRICE = 31;
    /**
     * The guard's captured default and the player's chat both outlive a test, so both are cleared
     * before each one.
     */
    @BeforeEach
    void closeMenus() {
        closeContainer();
        client.player.chat().clear();
    }

    /** The player closing the container, with what LocalPlayerMixin adds to it. */
    static void closeContainer() {
        DefaultBinPriceGuard.shared().onMenuClosed();
        client.player.closeContainer();
    }

    static ContainerScreen createBin(String item, String price) {
        return TestHost.open("Create BIN Auction", 13, TestHost.item(item),
                SUBMIT, TestHost.item("§aCreate BIN Auction", "§7Item Price: §6" + price),
                SET_PRICE, TestHost.item("§eSet Price"));
    }

    /** A click on a slot, as ContainerScreenMixin hands it on; true when it was dropped. */
    static boolean click(ContainerScreen screen, int slot) {
        return CoflModClient.blocksSlotClick(screen, screen.getMenu().getSlot(slot));
    }

    @Test
    void submitAtTheDefaultPriceIsBlockedWithAChatMessageUnlessCtrlIsHeld() {
        ContainerScreen menu = createBin("Enchanted Diamond", "1,500");
        // This first submit both captures 1,500 as the default and is blocked, since the shown
        // price equals it.
        assertTrue(click(menu, SUBMIT));
        assertEquals(1, client.player.chat().size());
        assertTrue(client.player.chat().getFirst().getString().contains("default price of §61,500 coins"));
        // Holding Ctrl overrides the guard, and the unchanged chat size shows that a click let
        // through sends no second message.
        InputConstants.setKeyDown(SDLScancode.SDL_SCANCODE_RCTRL, true);
        assertFalse(click(menu, SUBMIT));
        InputConstants.setKeyDown(SDLScancode.SDL_SCANCODE_RCTRL, false);
        assertEquals(1, client.player.chat().size());
    }

    @Test
    void onlyDefaultsFromTenToFiveThousandAreGuarded() {
        // The guarded range is inclusive at both ends: 10 and 5,000 are blocked, while 9 and 5,001
        // pass.
        String[][] cases = {{"9", "false"}, {"10", "true"}, {"5,000", "true"}, {"5,001", "false"}};
        for (String[] price : cases) {
            // Each case closes first and lists a differently named item, so its own price is
            // captured fresh as the default.
            closeContainer();
            assertEquals(Boolean.parseBoolean(price[1]), click(createBin("Item " + price[0], price[0]), SUBMIT), price[0]);
        }
    }

    @Test
    void aTripToThePriceEditorKeepsTheDefaultSoAChangedPricePasses() {
        click(createBin("Enchanted Diamond", "1,500"), SET_PRICE);
        // Opening the price editor after SET_PRICE keeps the captured 1,500, so the reopened
        // menu's 2,000 counts as a changed price.
        TestHost.open("Auction Price");
        assertFalse(click(createBin("Enchanted Diamond", "2,000"), SUBMIT));
    }

    @Test
    void closingLeavingTwiceOrAnEmptyListingCapturesTheDefaultAnew() {
        click(createBin("Enchanted Diamond", "1,500"), SUBMIT);
        closeContainer();
        // After the close, the next submit captures 2,000 as a new default, so that price is
        // blocked too.
        assertTrue(click(createBin("Enchanted Diamond", "2,000"), SUBMIT), "closed: 2,000 is the new default");

        closeContainer();
        click(createBin("Enchanted Diamond", "1,500"), SET_PRICE);
        TestHost.open("Auction Price");
        // Two screens in a row away from the listing drop the default, just as closing does.
        TestHost.open("Another Menu");
        assertTrue(click(createBin("Enchanted Diamond", "2,000"), SUBMIT), "left twice: reset");

        closeContainer();
        ContainerScreen listing = createBin("Enchanted Diamond", "1,500");
        click(listing, SUBMIT);
        SimpleContainer items = (SimpleContainer) listing.getMenu().getContainer();
        ItemStack listed = items.getItem(13);
        // A submit click while slot 13 is empty resets the default. With the item put back and
        // 2,000 shown, that price is captured and blocked, even though this lore has no § colour
        // codes.
        items.setItem(13, ItemStack.EMPTY);
        click(listing, SUBMIT);
        items.setItem(13, listed);
        items.setItem(SUBMIT, TestHost.item("§aCreate BIN Auction", "Item Price: 2,000"));
        assertTrue(click(listing, SUBMIT), "empty listing: reset");

        ContainerScreen menu = createBin("Enchanted Diamond", "1,500");
        // Slot 40 holds no item in this menu, and a slot of a separate one-slot container is not
        // the menu's submit button; neither click is blocked.
        assertFalse(click(menu, 40), "an empty slot is never blocked");
        assertFalse(CoflModClient.blocksSlotClick(menu, new Slot(
                new SimpleContainer(1), 0, 0, 0)), "another container's slot");
    }

    @Test
    void turnedOffTheGuardLetsTheSubmitThroughAndTheSettingIsSaved() throws Exception {
        // Turning the guard off writes coflmod.json at once. Reading the file back shows the flag
        // saved as false while readableBazaarCharts keeps true, and the finally block turns the
        // guard back on for later tests.
        DefaultBinPriceProtectionManager.setEnabled(false);
        try {
            assertFalse(click(createBin("Enchanted Diamond", "1,500"), SUBMIT));
            CoflModConfig saved = new Gson().fromJson(Files.readString(config.resolve("coflmod.json")), CoflModConfig.class);
            assertFalse(saved.defaultBinPriceProtectionEnabled);
            assertTrue(saved.readableBazaarCharts);
        } finally {
            DefaultBinPriceProtectionManager.setEnabled(true);
        }
    }
}
