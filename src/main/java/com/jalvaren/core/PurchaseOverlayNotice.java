/*
 * Decides from a command's arguments whether to show the purchase-overlay warning. The first
 * argument must be setgui and the second must be one of two overlay themes.
 */
package com.jalvaren.core;

import java.util.Optional;

/** The warning shown when the GUI styling switches the purchase menu to the custom overlay. */
public final class PurchaseOverlayNotice {

    public static final String MESSAGE =
            "\u00a7e[SkyCofl] Note: replacing Hypixel's purchase menu with a custom overlay"
            + " may be against the Hypixel rules. Use \u00a7a/cofl setgui off"
            + " \u00a7eto turn it off again. Use it at your own risk.";

    private PurchaseOverlayNotice() {
    }

    /** The notice to emit for a resolved command, or empty when the command needs no notice.
     *  Empty for non-setgui commands, for other themes and too-short args. */
    public static Optional<String> forCommand(String[] args) {
        // Null and length are checked before indexing, so a bare setgui or an empty array returns
        // empty instead of throwing.
        if (args == null || args.length < 2 || !args[0].equalsIgnoreCase("setgui")) {
            return Optional.empty();
        }
        String gui = args[1];
        // Case is ignored here, so "setgui TFM" gets the notice. Any arguments after the second
        // are not looked at.
        if (gui.equalsIgnoreCase("cofl") || gui.equalsIgnoreCase("tfm")) {
            return Optional.of(MESSAGE);
        }
        return Optional.empty();
    }
}
