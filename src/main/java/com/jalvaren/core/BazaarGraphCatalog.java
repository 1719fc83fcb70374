/*
 * Builds lookup maps from a JSON array of backend items: bazaar items by id, and by lowercase
 * display name, including enchanted-book names derived from ENCHANTMENT_ ids. Names claimed by
 * more than one id are removed, so a name lookup never picks between items. resolve maps a target
 * built from a live item onto a catalog id while keeping the live query.
 */
package com.jalvaren.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/** Lightweight backend catalog used to match live Hypixel item names to bazaar ids. */
public record BazaarGraphCatalog(Map<String, BazaarGraphTarget> ids,
        Map<String, BazaarGraphTarget> names) {
    public static BazaarGraphCatalog parse(String json) {
        HashMap<String, BazaarGraphTarget> ids = new HashMap<>();
        HashMap<String, BazaarGraphTarget> names = new HashMap<>();
        HashSet<String> ambiguous = new HashSet<>();
        // Invalid JSON or a non-array root is not caught here and propagates to the caller; errors
        // inside one entry are caught below, so that entry alone is skipped.
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            try {
                JsonObject item = element.getAsJsonObject();
                // Numeric flags mark bazaar items with bit 1; text flags list "BAZAAR".
                if (!item.has("flags") || item.get("flags").isJsonNull()) continue;
                JsonElement flags = item.get("flags");
                // Flags of 3 mark a bazaar item and 2 do not; text such as "AUCTION, BAZAAR" also
                // qualifies. Object or array flags throw and skip the entry.
                boolean bazaar = flags.getAsJsonPrimitive().isNumber()
                        ? (flags.getAsInt() & 1) != 0
                        : Arrays.asList(flags.getAsString().split(",\\s*"))
                                .contains("BAZAAR");
                if (!bazaar || !item.has("tag") || !item.has("name") || item.get("name").isJsonNull()) continue;
                String id = item.get("tag").getAsString();
                // Ids outside 1 to 150 characters of this limited set are skipped.
                if (!id.matches("[A-Za-z0-9_:.-]{1,150}")) continue;
                BazaarGraphTarget target = new BazaarGraphTarget(id,
                        BazaarChart.clean(item.get("name").getAsString()));
                ids.put(id, target);
                alias(names, ambiguous, target.query(), target);
                // Also register the enchanted book name derived from ENCHANTMENT_{NAME}_{TIER} ids.
                if (id.startsWith("ENCHANTMENT_")) {
                    // For ENCHANTMENT_ULTIMATE_WISE_5 the name part is "ultimate_wise" and the
                    // tier 5, and from yields the query "Ultimate Wise V". A non-numeric tier, or
                    // an underscore before index 12, throws and only skips the alias.
                    int tierStart = id.lastIndexOf('_');
                    try {
                        BazaarGraphTarget book = BazaarGraphTarget.from("ENCHANTED_BOOK",
                                "Enchanted Book",
                                Map.of(id.substring(12, tierStart).toLowerCase(Locale.ROOT),
                                        Integer.parseInt(id.substring(tierStart + 1))));
                        if (book != null) alias(names, ambiguous, book.query(), target);
                    } catch (RuntimeException ignored) {
                    }
                }
            } catch (RuntimeException ignored) {}
        }
        // Removal waits until every item is seen, so a conflict is caught whatever the order of
        // the entries.
        ambiguous.forEach(names::remove);
        return new BazaarGraphCatalog(Map.copyOf(ids), Map.copyOf(names));
    }

    private static void alias(Map<String, BazaarGraphTarget> names, HashSet<String> ambiguous,
                              String name, BazaarGraphTarget target) {
        String key = name.toLowerCase(Locale.ROOT);
        // The first registration wins; registering the same key again for the same id is not a
        // conflict.
        BazaarGraphTarget previous = names.putIfAbsent(key, target);
        if (previous != null && !previous.id().equals(target.id())) ambiguous.add(key);
    }

    public BazaarGraphTarget resolve(BazaarGraphTarget candidate) {
        if (candidate == null) return null;
        // A candidate without an id is looked up by name, ignoring case; one with an id is looked
        // up by exact id with no name fallback.
        BazaarGraphTarget hit = candidate.id().isEmpty()
                ? names.get(candidate.query().toLowerCase(Locale.ROOT))
                : ids.get(candidate.id());
        // The result carries the catalog id together with the candidate's own query.
        return hit == null ? null : new BazaarGraphTarget(hit.id(), candidate.query());
    }
}
