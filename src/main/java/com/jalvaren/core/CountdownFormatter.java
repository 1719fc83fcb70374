/*
 * Formats seconds left as text ending in s, whole seconds above 100 and otherwise cut to
 * maxPrecision characters, but never inside the whole seconds.
 */
package com.jalvaren.core;

import java.util.Locale;

/** Formats countdown seconds, trimmed to a maximum number of characters. */
public final class CountdownFormatter {
    private CountdownFormatter() {
    }

    public static String format(double secondsLeft, int maxPrecision) {
        if (secondsLeft > 100)
            return (int) secondsLeft + "s";
        var decimals = String.format(Locale.US, "%.3f", secondsLeft);
        // 7.25 with maxPrecision 3 gives "7.250", then "7.2s"; with 2 it gives "7.", which is
        // trimmed to "7s". The cut never reaches into the whole seconds: 100 with 2 gives "100s".
        int keep = Math.max(1,
                Math.min(decimals.length(), Math.max(maxPrecision, decimals.indexOf('.'))));
        var text = decimals.substring(0, keep);
        if (text.endsWith("."))
            text = text.substring(0, keep - 1);
        return text + "s";
    }
}
