/*
 * Reads and writes the default BIN price protection flag on the shared CoflModConfig instance.
 */
package com.jalvaren.config;

/**
 * Manages the default BIN price protection toggle.
 * Delegates to CoflModConfig for persistent storage.
 */
public class DefaultBinPriceProtectionManager {

    public static boolean isEnabled() {
        return CoflModConfig.get().defaultBinPriceProtectionEnabled;
    }

    public static void setEnabled(boolean enabled) {
        CoflModConfig cfg = CoflModConfig.get();
        cfg.defaultBinPriceProtectionEnabled = enabled;
        // Each change is saved right after the field is set, so callers need no separate save
        // step.
        cfg.save();
    }
}
