/*
 * Runs the stats auto-close through the test host, from the typed command to the closed menu,
 * checks that choosing an overlay purchase GUI posts a notice in chat, then drives StatsAutoClose
 * directly with chosen millisecond times.
 */
package com.jalvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvaren.TestHost;

import org.junit.jupiter.api.Test;

/** The stats auto-close and the purchase overlay notice, joined to the host by the start. */
class ChatCommandTest extends TestHost {
    @Test
    void statsMenuOpenedBySlashStatsIsClosedByTheTicksAfterTheUploadCap() throws InterruptedException {
        client.getConnection().sendCommand("stats");
        long opened = System.currentTimeMillis();
        // The title's formatting code does not stop the match; the close is expected 2.5 to 3.5 s
        // after opening.
        TestHost.open("§8Stats & Equipment");
        TestHost.runUntil(() -> client.gui.screen() == null);
        long closedAfter = System.currentTimeMillis() - opened;
        assertTrue(closedAfter >= 2_500 && closedAfter < 3_500, closedAfter + " ms");

        // Opened without the command, the menu stays open past the same wait.
        TestHost.open("Stats & Equipment");
        Thread.sleep(2_600);
        client.tick();
        assertNotNull(client.gui.screen(), "not armed: left open");
        client.player.closeContainer();
    }

    @Test
    void setguiToAnOverlayPutsTheWarningInChat() {
        // Turning the GUI off posts nothing; naming an overlay posts MESSAGE.
        client.getConnection().sendCommand("cofl setgui off");
        assertTrue(client.player.chat().isEmpty());
        client.getConnection().sendCommand("cofl setgui tfm");
        assertEquals(PurchaseOverlayNotice.MESSAGE, client.player.chat().getLast().getString());
    }

    @Test
    void statsArmWindowIsSpentByTheFirstContainerAndTheCloseWaitsForTheUploadCap() {
        assertTrue(StatsAutoClose.isStatsCommand(" /STATS "));
        assertFalse(StatsAutoClose.isStatsCommand("/stats Notch"));
        StatsAutoClose stats = new StatsAutoClose();
        stats.arm(0);
        // A screen at exactly ARM_WINDOW_MS after arming already falls outside the window.
        stats.onContainerScreen("Stats & Equipment", StatsAutoClose.ARM_WINDOW_MS);
        assertFalse(stats.shouldClose(60_000), "opened after the window");
        stats.arm(0);
        stats.onContainerScreen("Bazaar", 10);
        stats.onContainerScreen("Stats & Equipment", 20);
        assertFalse(stats.shouldClose(60_000), "another container spent the window");
        stats.arm(0);
        // With the upload noted, the close fires at 1,500, 500 ms after the screen opened, and
        // only once; without it, nothing fires by 3,499.
        stats.onContainerScreen("§aStats & Equipment", 1_000);
        stats.noteUploaded("Stats & Equipment");
        assertFalse(stats.shouldClose(1_499));
        assertTrue(stats.shouldClose(1_500));
        assertFalse(stats.shouldClose(1_501), "fires once");
        stats.arm(0);
        stats.onContainerScreen("Stats & Equipment", 1_000);
        assertFalse(stats.shouldClose(3_499));
        stats.onNoScreen();
        assertFalse(stats.shouldClose(3_500), "no screen clears the close");
    }
}
