/*
 * Refuses the submit click in the Create BIN Auction chest menu while the shown listing price
 * still equals the first price seen for the listed item, unless Ctrl is held. Each click reads the
 * item in slot 13 and the price from another slot's lore, then calls observe, which captures a
 * default only when the item name changes. The close and removal callbacks use three flags so the
 * default survives a trip into a price, bid or duration editor, and is cleared otherwise. All
 * callers share the one instance from shared().
 */
package com.jalvaren.protection.auction;

import com.jalvaren.core.MenuClassifier;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

/**
 * Stops you from accidentally creating a BIN auction at the menu's default price.
 *
 * <p>The first price shown in the Create BIN Auction menu for a listed item is
 * remembered as that item's default. Clicking the submit button is blocked while the
 * shown price still equals that default and the default lies within the guarded
 * bounds. Holding Ctrl while clicking overrides the block for one click. The default
 * is only re-captured when a different item is listed or the state is reset.
 */
public final class DefaultBinPriceGuard {

    /** Only default prices within these bounds are guarded. */
    public static final long MIN_GUARDED_PRICE = 10;
    /**
     * Both bounds are inclusive, so a default of 10 or 5,000 is guarded while 9 or 5,001 never is.
     */
    public static final long MAX_GUARDED_PRICE = 5_000;

    /** Title of the Create BIN Auction menu. */
    static final String MENU_TITLE = "Create BIN Auction";

    /** Slot the listed item sits in inside the Create BIN Auction menu. */
    static final int LISTED_ITEM_SLOT = 13;

    /**
     * Lore line showing the listing price, e.g. "Item Price: 10,000" or
     * "Starting bid: 1,500". This is the shown number compared to the default.
     */
    private static final Pattern PRICE_LINE =
            Pattern.compile("^(?:item price|starting bid):\\s*([\\d,]+)", Pattern.CASE_INSENSITIVE);

    private static final DefaultBinPriceGuard SHARED = new DefaultBinPriceGuard();

    // The item currently listed and its remembered default price; reset when the
    // menu is closed so the next visit captures its own default.
    private String listedItem;
    /**
     * -1 means no default yet. It is below MIN_GUARDED_PRICE, so nothing is blocked until a real
     * default is stored.
     */
    private long defaultPrice = -1;

    /**
     * Set when the last click was an edit button; onMenuRemoved turns it into awaitingReturn.
     */
    private boolean buttonClicked;
    private boolean awaitingReturn;
    /**
     * Records that one editor menu was already left while awaiting return, so a second removal
     * resets.
     */
    private boolean subMenuClosed;

    public static DefaultBinPriceGuard shared() {
        return SHARED;
    }

    /**
     * Called before a click is forwarded to the server. Returns {@code true} when the
     * click must not be sent (submitting the BIN auction at an untouched default price).
     */
    public boolean blocksClick(String title, AbstractContainerMenu menu, Slot clicked, boolean ctrlDown) {
        // Other titles or non-chest menus pass the click through and leave the state unchanged.
        Container container = isCreateBinMenu(title) && menu instanceof ChestMenu chest
                ? chest.getContainer() : null;
        if (container == null) {
            return false;
        }

        ItemStack listed = container.getContainerSize() > LISTED_ITEM_SLOT
                ? container.getItem(LISTED_ITEM_SLOT) : ItemStack.EMPTY;
        if (listed.isEmpty()) {
            // An empty listed slot drops the old default, so the next item captures a fresh one.
            reset();
            return false;
        }

        long shownPrice = findShownPrice(container);
        // Runs on every click in this menu, before the clicked slot is checked, and clears the
        // return flags because the player is back.
        observe(nameOf(listed), shownPrice);

        // Clicks in another container, such as the player inventory, and clicks on empty slots are
        // never blocked.
        if (clicked == null || clicked.container != container || !clicked.hasItem()) {
            return false;
        }
        ItemStack stack = clicked.getItem();
        if (isSubmitButton(stack)) {
            // Example: a default of 1,500 with the price still 1,500 is blocked; at 2,000, or with
            // Ctrl held, the click passes.
            if (isUntouchedDefault(shownPrice) && !ctrlDown) {
                return true;
            }
            // A submit that passes clears the default, so a later listing of the same item name
            // captures again.
            reset();
            return false;
        }
        // Every other click overwrites the flag, so only the last click before leaving counts.
        buttonClicked = isEditButton(stack);
        return false;
    }

    /** Called when the open menu is closed. */
    public void onMenuClosed() {
        reset();
    }

    /** Called when the player leaves the open menu, so the menu flow can be tracked. */
    public void onMenuRemoved(String title) {
        if (isCreateBinMenu(title) && buttonClicked) {
            buttonClicked = false;
            awaitingReturn = true;
            subMenuClosed = false;
        } else if (!isCreateBinMenu(title) && awaitingReturn && !subMenuClosed
                && !isAuctionNavigation(title)) {
            // Only the first removal of a non-auction menu is tolerated. Auction navigation menus,
            // or a second removal, fall through to reset.
            subMenuClosed = true;
        } else {
            reset();
        }
    }

    public String blockedMessage() {
        // Reads defaultPrice, so it must be called before any reset. The US locale groups digits,
        // so 1500 shows as 1,500.
        return "\u00a7c[SkyCofl] \u00a7fBlocked creating this BIN auction at the default price of \u00a76"
                + String.format(Locale.US, "%,d", defaultPrice)
                + " coins\u00a7f. Change the price or hold \u00a7bCtrl\u00a7f to confirm.";
    }

    private void observe(String item, long shownPrice) {
        // When the name is the same, the earlier default is kept even if the shown price has
        // changed.
        if (!item.equals(listedItem)) {
            listedItem = item;
            defaultPrice = shownPrice;
        }
        buttonClicked = false;
        awaitingReturn = false;
        subMenuClosed = false;
    }

    private boolean isUntouchedDefault(long shownPrice) {
        return defaultPrice >= MIN_GUARDED_PRICE && defaultPrice <= MAX_GUARDED_PRICE
                && shownPrice == defaultPrice;
    }

    private void reset() {
        listedItem = null;
        defaultPrice = -1;
        buttonClicked = false;
        awaitingReturn = false;
        subMenuClosed = false;
    }

    private static boolean isCreateBinMenu(String title) {
        return MENU_TITLE.equalsIgnoreCase(stripFormatting(title).trim());
    }

    /** Auction house menus that don't count as closing an editor menu. */
    private static boolean isAuctionNavigation(String title) {
        String plain = stripFormatting(title).trim();
        String lower = plain.toLowerCase(Locale.ROOT);
        return lower.contains("auction house") || MenuClassifier.isCreateAuction(plain);
    }

    /** Buttons that open an editor (price, bid, duration). */
    private static boolean isEditButton(ItemStack stack) {
        String name = nameOf(stack).toLowerCase(Locale.ROOT);
        return name.contains("price") || name.contains("bid") || name.contains("duration");
    }

    /** The "Create ... Auction" button that lists the auction. */
    private static boolean isSubmitButton(ItemStack stack) {
        String name = nameOf(stack).toLowerCase(Locale.ROOT);
        return name.startsWith("create") && name.contains("auction");
    }

    /**
     * Finds the number shown as the listing price in the lore of any slot other than
     * the listed item.
     *
     * @return the price, or -1 if none is shown
     */
    private static long findShownPrice(Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            // Skipped so that the listed item's own lore is never read as the price.
            if (slot == LISTED_ITEM_SLOT) {
                continue;
            }
            ItemLore lore = container.getItem(slot).get(DataComponents.LORE);
            if (lore == null) {
                continue;
            }
            for (Component line : lore.lines()) {
                String text = stripFormatting(line.getString()).trim();
                Matcher matcher = PRICE_LINE.matcher(text);
                if (matcher.find()) {
                    // The first matching line in slot order wins. Commas are removed before
                    // parsing, so "10,000" gives 10000.
                    return Long.parseLong(matcher.group(1).replace(",", ""));
                }
            }
        }
        return -1;
    }

    private static String nameOf(ItemStack stack) {
        return stripFormatting(stack.getHoverName().getString()).trim();
    }

    private static String stripFormatting(String text) {
        if (text == null) {
            return "";
        }
        // Removes each section sign together with the character after it.
        return text.replaceAll("§.", "");
    }
}
