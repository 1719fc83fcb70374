/*
 * Tests, driven by explicit millisecond timestamps rather than a clock, the helpers that decide
 * what the backend layer uploads, holds back, remembers and shows, so each timing rule is checked
 * at its exact boundary. Trade uploads, trade chat, chest uploads, flips, description panels and
 * interaction positions are each fed a sequence of calls whose order matters, and the assertions
 * read the state that sequence leaves behind. FlipMessages and DescriptionState keep static state,
 * so their tests clear or reset it before starting. The remaining tests map single inputs to
 * outputs: slot indices, display offsets, countdown text and sound names.
 */
package com.jalvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import VelviTra.classes.Position;
import VelviTra.commands.models.FlipData;
import VelviTra.handlers.DescriptionHandler;
import VelviTra.handlers.DescriptionHandler.DescModification;
import VelviTra.network.WSClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The public calls the backend layer makes. */
class BackendCallsTest {

    @Test
    void tradeUploadGateUploadsChangedOffersAndRetriesTwoSecondsAfterAFailure() {
        // The trim normaliser stores "dirt " as "dirt", so the list at 10 equals the last upload
        // and is skipped, while the same items in another order at 20 count as a change.
        TradeUploadGate<String> gate = new TradeUploadGate<>(String::equals, String::trim);
        assertTrue(gate.shouldUpload(List.of("dirt ", "stone"), 0));
        assertEquals(List.of("dirt", "stone"), gate.lastOffered());
        assertFalse(gate.shouldUpload(List.of("dirt", "stone"), 10));
        assertTrue(gate.shouldUpload(List.of("stone", "dirt"), 20));
        // A failure at 100 makes a retry due at 100 + 2000 = 2100: at 2099 neither a retry nor an
        // upload is allowed, 2100 uploads once, and after that the unchanged list stays blocked
        // until reset.
        gate.failed(100);
        assertFalse(gate.isRetryDue(2_099));
        assertFalse(gate.shouldUpload(List.of("stone", "dirt"), 2_099));
        assertTrue(gate.shouldUpload(List.of("stone", "dirt"), 2_100));
        assertFalse(gate.shouldUpload(List.of("stone", "dirt"), 5_000), "the retry was used up");
        gate.reset();
        assertTrue(gate.shouldUpload(List.of("stone", "dirt"), 5_000));
    }

    @Test
    void tradeChatHoldReleasesCompletionsInOrderOnceEarlierUploadsFinishOrOnTimeout() {
        TradeChatHold hold = new TradeChatHold();
        List<String> shown = new ArrayList<>();
        // A completion seen before any upload is queued, or a line that is not a completion, runs
        // at once and is not held.
        assertEquals(TradeChatHold.NOT_HELD, hold.hold("Trade completed with Notch", () -> shown.add("early")));
        hold.uploadQueued(3);
        assertEquals(TradeChatHold.NOT_HELD, hold.hold("Hello", () -> shown.add("chat")));
        // A completion carrying § formatting codes is still held; it waits on upload 3, while
        // "second" and "third" wait on upload 5.
        hold.hold("§aTrade completed with §bNotch", () -> shown.add("first"));
        hold.uploadQueued(5);
        hold.hold("Trade completed with Jeb", () -> shown.add("second"));
        long third = hold.hold("Trade completed with Dinnerbone", () -> shown.add("third"));
        // Finishing upload 2 releases nothing; finishing 4 releases only what waited on 3. Timing
        // out "third" runs it early, and a second timeout of the same id returns null, so upload 5
        // then releases only "second".
        assertTrue(hold.uploadFinished(2).isEmpty());
        hold.uploadFinished(4).forEach(Runnable::run);
        assertEquals(List.of("first"), shown);
        hold.timeout(third).run();
        assertNull(hold.timeout(third));
        hold.uploadFinished(5).forEach(Runnable::run);
        assertEquals(List.of("first", "third", "second"), shown);
        assertFalse(hold.isHolding());
    }

    @Test
    void chestOpenPolicyUploadsInventoriesTradesAndChestsWithItems() {
        // 63 flags, true for an empty slot; with every slot empty only the second or third
        // argument makes the policy upload.
        boolean[] empty = new boolean[63];
        Arrays.fill(empty, true);
        assertFalse(ChestOpenPolicy.shouldUploadOnOpen(empty, false, false));
        assertTrue(ChestOpenPolicy.shouldUploadOnOpen(empty, true, false));
        assertTrue(ChestOpenPolicy.shouldUploadOnOpen(empty, false, true));
        // A filled slot 62 alone does not trigger an upload, while a filled slot 26 does.
        empty[62] = false;
        assertFalse(ChestOpenPolicy.shouldUploadOnOpen(empty, false, false), "only the player's inventory holds items");
        empty[26] = false;
        assertTrue(ChestOpenPolicy.shouldUploadOnOpen(empty, false, false));
    }

    @Test
    void flipMessagesFindTheFlipOfAnAuctionScreenByMenuOrItemUntilItExpires() {
        // The flip is opened at 1000 and is still found at 301000, even for a new menu object
        // through its item id, but not at 301001, so it lives 300000 ms inclusive.
        FlipMessages.clear();
        FlipData flip = new FlipData();
        flip.Id = "auction-1";
        FlipMessages.opened(flip, 1_000);
        Object menu = new Object();
        FlipMessages.containerOpened(menu, true);
        assertSame(flip, FlipMessages.forScreen(menu, "item-1", 2_000));
        assertSame(flip, FlipMessages.forScreen(new Object(), "item-1", 301_000), "found again by item");
        assertNull(FlipMessages.forScreen(menu, "item-1", 301_001), "expired");
        FlipMessages.commandSent("/viewauction auction-1");
        Object other = new Object();
        FlipMessages.containerOpened(other, false);
        assertNull(FlipMessages.forScreen(other, null, 2_000), "not an auction screen");
        // Twenty more flips push the count to MAX_ENTRIES, and "auction-1", the oldest entry, is
        // the one dropped.
        for (int i = 0; i < 20; i++) {
            FlipData next = new FlipData();
            next.Id = "more-" + i;
            FlipMessages.opened(next, 1_000);
        }
        assertEquals(FlipMessages.MAX_ENTRIES, FlipMessages.size());
        assertNull(FlipMessages.forScreen(new Object(), "item-1", 2_000), "the oldest flip was dropped");
    }

    static DescModification[][] descriptions(String json) {
        // Parses through the shared Gson, so a JSON null element stays a null row.
        return WSClient.gson.fromJson(json, DescModification[][].class);
    }

    @Test
    void descriptionStateAppliesItemLinesAndRestoresTheLastPanelOfAScreen() {
        List<String> refreshed = new ArrayList<>();
        DescriptionState.setRefreshCallback((ids, title) -> refreshed.add(String.join(",", ids) + "@" + title));
        DescriptionState.reset();
        // Four rows for three ids: rows line up with ids by index, the empty id is skipped, "B" is
        // stored even though its row is null, and row 3, the one past the ids, becomes the panel.
        DescModification[][] response = descriptions(
                "[[{\"type\":\"APPEND\",\"value\":\"a\"}],[],null,[{\"type\":\"APPEND\",\"value\":\"panel\"}]]");
        Object bazaar = new Object();
        DescriptionState.openPanel("Bazaar", bazaar);
        DescriptionState.apply(new DescriptionRequest(new String[] {"A", "", "B"}, "Bazaar"), response);
        assertSame(response[0], DescriptionHandler.tooltipItemIdMap.get("A"));
        assertTrue(DescriptionHandler.tooltipItemIdMap.containsKey("B"));
        assertFalse(DescriptionHandler.tooltipItemIdMap.containsKey(""));
        assertSame(response[3], DescriptionState.panel());
        // The first refresh comes from reset, with no ids and an empty title; the second lists the
        // ids in request order and the title "Bazaar".
        assertEquals(List.of("@", "A,,B@Bazaar"), refreshed);
        // After closing, a different title gets an empty panel, while the same title on a new
        // screen object gets the stored row 3 back; reset then empties both the tooltip map and
        // the panel.
        DescriptionState.closePanel(bazaar);
        assertEquals(0, DescriptionState.openPanel("Other", new Object()).length);
        assertSame(response[3], DescriptionState.openPanel("Bazaar", new Object()), "restored for a new screen");
        DescriptionState.reset();
        assertTrue(DescriptionHandler.tooltipItemIdMap.isEmpty());
        assertEquals(0, DescriptionState.openPanel("Bazaar", new Object()).length);
    }

    @Test
    void panelsWithOneTimeActionsOrBadJsonAreNotKept() {
        DescriptionState.reset();
        String kept = "[[{\"type\":\"APPEND\",\"value\":\"[{\\\"onClick\\\":\\\"/cofl lowball\\\"}]\"}]]";
        String[] dropped = {
                "[[{\"type\":\"SUGGEST\",\"value\":\"x\"}]]",
                "[[{\"type\":\"APPEND\",\"value\":\" [{\\\"onClick\\\":\\\" suggest:/bz\\\"}]\"}]]",
                "[[{\"type\":\"APPEND\",\"value\":\"[{\\\"onClick\\\":\\\"fillsign:100\\\"}]\"}]]",
                "[[{\"type\":\"APPEND\",\"value\":\"[{\\\"onClick\\\":\\\"/cofl bzorder 1\\\"}]\"}]]",
                "[[{\"type\":\"APPEND\",\"value\":\"[{oops\"}]]"};
        // Each round first stores the kept panel, whose only action is "/cofl lowball", then
        // replaces it with one that must end up empty: a SUGGEST entry, an onClick starting with
        // suggest: after leading spaces, a fillsign: action, a "/cofl bzorder" command, or text
        // that is not valid JSON.
        for (String panel : dropped) {
            DescriptionState.apply(new DescriptionRequest(new String[0], "Menu"), descriptions(kept));
            assertEquals(1, DescriptionState.openPanel("Menu", new Object()).length);
            DescriptionState.apply(new DescriptionRequest(new String[0], "Menu"), descriptions(panel));
            assertEquals(0, DescriptionState.openPanel("Menu", new Object()).length, panel);
        }
    }

    @Test
    void interactionPositionKeepsBlockClicksAndRecentEntityClicksForTheNextChest() {
        InteractionPosition position = new InteractionPosition();
        Position chest = new Position(1, 64, -3);
        Position villager = new Position(5, 65, 2);
        // A block recorded at 0 is still returned at 1000000, so block clicks are not aged out; a
        // non-chest screen at 2000 returns it without consuming the newer entity.
        position.recordBlock(chest, 0);
        assertEquals(chest, position.onScreenInit(true, 1_000_000));
        position.recordEntity(villager, 1_000);
        assertEquals(chest, position.onScreenInit(false, 2_000), "not a chest: kept for later");
        assertEquals(villager, position.onScreenInit(true, 3_000));
        // An entity recorded at 1000 is returned at 3000 (age 2000) but gives null at 3001 (age
        // 2001); clear then removes a fresh block record as well.
        position.recordEntity(chest, 1_000);
        assertNull(position.onScreenInit(true, 3_001));
        position.recordBlock(chest, 0);
        position.clear();
        assertNull(position.onScreenInit(true, 1));
        assertNull(position.current());
    }

    @Test
    void heldSlotIsTheHotbarIndexOrTheFirstMatchingMenuSlot() {
        // Hotbar indices 0 to 8 map to themselves, while 9 and -1 give null; inMenu returns the
        // first slot out of 45 that passes the test, or null when none does.
        assertEquals(4, HeldSlot.inInventoryOrder(4));
        assertNull(HeldSlot.inInventoryOrder(9));
        assertNull(HeldSlot.inInventoryOrder(-1));
        assertEquals(3, HeldSlot.inMenu(45, slot -> slot >= 3));
        assertNull(HeldSlot.inMenu(45, slot -> false));
    }

    @Test
    void infoDisplayPartsMapAnOffsetToItsPart() {
        // With part widths {10, 20}, an offset on a boundary belongs to the next part, and 30 (10
        // + 20) or any negative offset gives -1.
        assertEquals(0, InfoDisplayParts.partIndexAt(0, new int[] {10, 20}));
        assertEquals(1, InfoDisplayParts.partIndexAt(10, new int[] {10, 20}));
        assertEquals(-1, InfoDisplayParts.partIndexAt(30, new int[] {10, 20}));
        assertEquals(-1, InfoDisplayParts.partIndexAt(-0.5, new int[] {10, 20}));
        // Three parts of 12.9 end at 12.9, 25.8 and 38.7, so 37.5 falls in part 2.
        assertEquals(2, InfoDisplayParts.partIndexAt(37.5, 3, part -> 12.9), "fractions add up to 38.7");
    }

    @Test
    void countdownIsCutToItsPrecisionAndWholeAboveAHundredSeconds() {
        // Precision limits the digits shown, but from 100 seconds up the whole seconds are kept,
        // and 150.7 becomes 150, so the fraction is cut off there rather than rounded.
        assertEquals("7.2s", CountdownFormatter.format(7.25, 3));
        assertEquals("7s", CountdownFormatter.format(7.25, 2));
        assertEquals("100s", CountdownFormatter.format(100, 2), "no whole second is cut off");
        assertEquals("150s", CountdownFormatter.format(150.7, 3));
    }

    @Test
    void backendSoundsMapToSoundEventNames() {
        // Only the backend's known sound names map to a field name; null and unknown names such as
        // "note.harp" give an empty string.
        assertEquals("NOTE_BLOCK_PLING", BackendSounds.soundEventField("note.pling"));
        assertEquals("EXPERIENCE_ORB_PICKUP", BackendSounds.soundEventField("random.orb"));
        assertEquals("", BackendSounds.soundEventField(null));
        assertEquals("", BackendSounds.soundEventField("note.harp"));
    }
}
