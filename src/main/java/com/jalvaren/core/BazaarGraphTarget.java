/*
 * Derives a bazaar identity from a live item's tag, display name and enchantments. Enchanted books
 * become ENCHANTMENT_<NAME>_<LEVEL> ids with a "Name Roman" query, and an empty id means the item
 * is matched by name only. from returns null for unusable queries such as menu controls, chart
 * titles or commands. matches compares ids when both sides have one, otherwise queries ignoring
 * case.
 */
package com.jalvaren.core;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Bazaar graph identity: backend item id and display query. */
public record BazaarGraphTarget(String id, String query) {
    /**
     * Menu button labels that must never be taken for items.
     */
    private static final Set<String> CONTROLS = Set.of("View Graphs", "Graphs", "Go Back",
            "Close", "Buy Instantly", "Sell Instantly", "Create Buy Order",
            "Create Sell Offer", "Manage Orders");

    public static BazaarGraphTarget from(String tag, String rawName,
            Map<String, Integer> enchantments) {
        // "§aBuy Enchanted Carrot" becomes "Enchanted Carrot": formatting is removed first, then
        // one leading BUY or SELL word in any case.
        String query = BazaarChart.clean(rawName).replaceFirst("(?i)^(?:BUY|SELL)\\s+", "").trim();
        String backendId = tag == null ? "" : tag;
        if (backendId.equals("UNKNOWN_MAP")) backendId = "";
        // An enchantment-less book with another display name is matched by name only.
        if (backendId.equals("ENCHANTED_BOOK") && enchantments.isEmpty() && !query.equals("Enchanted Book")) {
            backendId = "";
        }
        if (backendId.equals("ENCHANTED_BOOK") || query.equals("Enchanted Book")) {
            // A book maps to a single bazaar id only when it has exactly one enchantment with a
            // level from 1 to 50.
            if (enchantments.size() != 1) return null;
            Map.Entry<String, Integer> entry = enchantments.entrySet().iterator().next();
            int level = entry.getValue();
            if (level < 1 || level > 50) return null;
            String enchantment = entry.getKey().toUpperCase(Locale.ROOT);
            backendId = "ENCHANTMENT_" + enchantment + "_" + level;
            // The id keeps the ULTIMATE_ prefix, but the display name drops it except for
            // ULTIMATE_WISE.
            if (enchantment.startsWith("ULTIMATE_") && !enchantment.equals("ULTIMATE_WISE")) {
                enchantment = enchantment.substring("ULTIMATE_".length());
            }
            StringBuilder name = new StringBuilder();
            // Title-cases each word, so "big_brain" becomes "Big Brain".
            for (String word : enchantment.toLowerCase(Locale.ROOT).split("_")) {
                if (!name.isEmpty()) name.append(' ');
                name.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1));
            }
            query = name + " " + roman(level);
        }
        if (query.isBlank() || query.length() > 100 || query.indexOf('\n') >= 0
                || query.indexOf('\r') >= 0 || query.startsWith("/") || CONTROLS.contains(query)
                || BazaarChart.isChart(query)) return null;
        return new BazaarGraphTarget(backendId, query);
    }

    public boolean matches(BazaarGraphTarget other) {
        if (other == null) return false;
        // ("", "Enchanted Carrot") matches ("ENCHANTED_CARROT", "enchanted carrot") through the
        // query, because one side has no id.
        return !id.isEmpty() && !other.id.isEmpty() ? id.equals(other.id)
                : query.equalsIgnoreCase(other.query);
    }

    /**
     * Covers the levels 1 to 50 that from allows: 49 gives "XL" plus "IX", which is "XLIX".
     */
    private static String roman(int value) {
        StringBuilder roman = new StringBuilder();
        int[] numbers = {50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"L", "XL", "X", "IX", "V", "IV", "I"};
        for (int i = 0; i < numbers.length; i++) {
            while (value >= numbers[i]) {
                roman.append(digits[i]);
                value -= numbers[i];
            }
        }
        return roman.toString();
    }
}
