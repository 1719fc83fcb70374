/*
 * Drives the bazaar history screen through the test host and its history API: opening it from a
 * bazaar product with the graph key, changing metric, compare, zoom and range, returning with
 * Done, warning and retrying when refreshes of old data fail, and loading every range whole. Setup
 * waits for the carrot to resolve through the catalog before any test opens the screen.
 */
package com.jalvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvaren.TestHost;
import com.jalvaren.gui.bazaar.BazaarCharts;
import com.jalvaren.gui.bazaar.BazaarHistoryScreen;

import example.ExampleRun;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.sdl.SDLScancode;

/** The bazaar history screen and its data, against the history API stand-in. */
class HistoryScreenTest extends TestHost {
    static final BazaarGraphTarget CARROT = new BazaarGraphTarget("ENCHANTED_CARROT", "Enchanted Carrot");
    @BeforeAll
    static void loadCatalog() throws Exception {
        TestHost.runUntil(() -> BazaarHistoryClient.resolve(CARROT) != null);
    }

    /**
     * Opens a Bazaar menu holding the carrot, ticks once, presses G and waits for loading to end;
     * the bazaar screen is returned so Done can be checked against it.
     */
    ContainerScreen openHistory() throws InterruptedException {
        ItemStack carrot = ExampleRun.product("§aEnchanted Carrot", "ENCHANTED_CARROT");
        ContainerScreen bazaar = TestHost.open("Bazaar", 11, carrot);
        client.tick();
        assertTrue(BazaarCharts.handleKey(bazaar, new KeyEvent(SDLScancode.SDL_SCANCODE_G), carrot));
        assertInstanceOf(BazaarHistoryScreen.class, client.gui.screen());
        TestHost.runUntil(() -> !TestHost.draw(0, 0).contains("Loading history..."));
        return bazaar;
    }

    @Test
    void graphKeyOpensTheHistoryWhoseControlsReplotAndDoneReturns() throws Exception {
        ContainerScreen bazaar = openHistory();
        // Drawing with the mouse at 300, 180 shows a Buy Price reading.
        List<String> shown = TestHost.draw(300, 180);
        assertTrue(shown.stream().anyMatch(text -> text.startsWith("Buy Price: ")), shown.toString());
        assertFalse(shown.contains("Buy"), "no compare legend yet");
        TestHost.click("Compare", 1);
        shown = TestHost.draw(300, 180);
        assertTrue(shown.contains("Buy") && shown.stream().anyMatch(text -> text.startsWith("Sell Price: ")), shown.toString());
        // The zoom label tracks the level: these clicks give ×2, one scroll step ×4, and pressing
        // the button ×8.
        TestHost.click(300, 180, 3);
        assertEquals("Zoom ×2", TestHost.widget("Zoom ×2").getMessage().getString());
        client.gui.screen().mouseScrolled(300, 180, 0, 1);
        TestHost.widget("Zoom ×4");
        TestHost.click("Zoom ×4", 1);
        TestHost.widget("Zoom ×8");
        TestHost.click("Instant Sell Volume", 1);
        assertTrue(TestHost.draw(300, 180).stream().anyMatch(text -> text.startsWith("Instant Sell Volume: ")));
        TestHost.click("1h", 1);
        // The hour range loads in the background; one tick after it is cached, the screen shows
        // data.
        TestHost.runUntil(() -> BazaarHistoryClient.cached(CARROT, BazaarHistoryClient.Range.HOUR) != null);
        client.tick();
        assertTrue(TestHost.draw(0, 0).stream().noneMatch(text -> text.startsWith("No data")));
        TestHost.click("Done", 1);
        assertSame(bazaar, client.gui.screen());
    }

    @Test
    void staleHistoryIsRetriedOnceThenWarnedWithARetryButton() throws Exception {
        openHistory();
        // Reaches the private CACHE map, keyed by id and range, to age the day entry by two hours
        // and zero its expiry, so the next visit to 1d must refresh it.
        Field cache = BazaarHistoryClient.class.getDeclaredField("CACHE");
        cache.setAccessible(true);
        BazaarHistoryClient.Cached day = ((Map<String, BazaarHistoryClient.Cached>) cache.get(null)).get("ENCHANTED_CARROT:DAY");
        day.updated -= Duration.ofHours(2).toNanos();
        day.expires = 0;
        // Port 1 makes every refresh fail.
        TestHost.pointApiAt(1);
        TestHost.click("1h", 1);
        TestHost.click("1d", 1);
        long asked = System.nanoTime();
        TestHost.runUntil(() -> TestHost.widget("Retry").visible);
        // The warning waits for one retry two seconds after the first failure.
        assertTrue(System.nanoTime() - asked >= Duration.ofSeconds(2).toNanos(), "one retry after two seconds");
        assertTrue(TestHost.draw(0, 0).contains("Showing old data: the last refreshes failed."));
        TestHost.pointApiAt(TestHost.api.getAddress().getPort());
        TestHost.click("Retry", 1);
        TestHost.runUntil(() -> !TestHost.widget("Retry").visible && !TestHost.draw(0, 0).contains("Loading history..."));
        assertFalse(TestHost.draw(0, 0).contains("Showing old data: the last refreshes failed."));
    }

    @Test
    void catalogIsCachedAndHistoriesComeBackWholeAfterGapRecovery() throws Exception {
        // The catalog is saved in the config directory, and an item outside the bazaar resolves to
        // nothing.
        assertTrue(Files.readString(config.resolve("bazaar-graph-items.json")).contains("ENCHANTMENT_ULTIMATE_WISE_5"));
        assertNull(BazaarHistoryClient.resolve(new BazaarGraphTarget("HYPERION", "Hyperion")));
        for (BazaarHistoryClient.Range range : BazaarHistoryClient.Range.values()) {
            BazaarHistory history = BazaarHistoryClient.load(CARROT, range).get();
            Instant end = Instant.now().truncatedTo(ChronoUnit.MINUTES);
            // Each range comes back with no gap left against the current minute, and the very
            // object loaded is what the cache then holds.
            assertFalse(BazaarHistoryRecovery.incomplete(history, range, end), range.name());
            assertSame(history, BazaarHistoryClient.cached(CARROT, range));
        }
        ExecutionException unknown = assertThrows(ExecutionException.class,
                () -> BazaarHistoryClient.load(new BazaarGraphTarget("HYPERION", "Hyperion"), BazaarHistoryClient.Range.DAY).get());
        assertEquals("Not a Bazaar product", unknown.getCause().getMessage());
    }
}
