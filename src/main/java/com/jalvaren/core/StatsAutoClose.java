/*
 * Calling arm after /stats opens a five-second window. The next container screen inside that
 * window uses up the window, and if its title is the stats menu it schedules a close 500 ms later.
 * shouldClose, polled with the current time, fires once, after an upload was noted or after two
 * more seconds. All timestamps must come from the same millisecond clock.
 */
package com.jalvaren.core;

import java.util.regex.Pattern;

/** State machine that closes the stats menu opened by /stats after a short delay. */
public final class StatsAutoClose {

    public static final String STATS_COMMAND = "/stats";
    public static final String MENU_TITLE = "Stats & Equipment";
    public static final long ARM_WINDOW_MS = 5_000L;
    public static final long CLOSE_DELAY_MS = 500L;
    public static final long UPLOAD_WAIT_CAP_MS = 2_000L;

    /**
     * Matches a section sign plus the character after it, so a colored menu title still compares
     * equal to MENU_TITLE.
     */
    private static final Pattern COLOR_CODES = Pattern.compile("\u00a7.");

    private long armedUntil;
    private long closeAt;
    private boolean uploaded;

    /** "/stats" exactly; "/stats" with a player name is left alone. */
    public static boolean isStatsCommand(String command) {
        return command != null && STATS_COMMAND.equalsIgnoreCase(command.trim());
    }

    /** Strips color codes before comparing. */
    public static boolean isStatsTitle(String title) {
        return title != null
                && MENU_TITLE.equalsIgnoreCase(COLOR_CODES.matcher(title).replaceAll("").trim());
    }

    /** Opens the arm window and clears any pending close. */
    public void arm(long now) {
        this.armedUntil = now + ARM_WINDOW_MS;
        this.closeAt = 0L;
        this.uploaded = false;
    }

    /** A container screen opened. Any opened container spends the arm window; only a stats
     *  menu starts the close timer. */
    public void onContainerScreen(String title, long now) {
        // Before any arm call armedUntil is 0, so no screen counts for a non-negative now.
        if (this.closeAt != 0L || now >= this.armedUntil) {
            return;
        }
        // Clearing the window makes each arm one-shot, so a later stats screen is ignored after
        // some other container opened first.
        this.armedUntil = 0L;
        if (!isStatsTitle(title)) {
            return;
        }
        this.closeAt = now + CLOSE_DELAY_MS;
        this.uploaded = false;
    }

    /** Clears any pending close. */
    public void onNoScreen() {
        this.closeAt = 0L;
    }

    /** Marks the upload done while a close is pending and the title is the stats menu. */
    public void noteUploaded(String title) {
        if (this.closeAt != 0L && isStatsTitle(title)) {
            this.uploaded = true;
        }
    }

    /** True once the close is due; clears the pending close when it returns true. */
    public boolean shouldClose(long now) {
        if (this.closeAt == 0L || now < this.closeAt) {
            return false;
        }
        // Without an upload yet, wait up to the cap before closing.
        if (!this.uploaded && now < this.closeAt + UPLOAD_WAIT_CAP_MS) {
            return false;
        }
        // Example: a stats screen at 1000 sets closeAt to 1500. With an upload noted this fires at
        // 1500; otherwise it fires at 3500.
        this.closeAt = 0L;
        return true;
    }
}
