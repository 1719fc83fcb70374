/*
 * Checks the pure rules under the bazaar graph: reading tooltip chart rows into labels, points and
 * time captions, joining points into segments, turning a live item into a graph target, and
 * keeping the catalog's bazaar entries so names resolve to ids. Each test builds its own input and
 * calls static code or constructors, so no state is shared between tests.
 */
package com.jalvaren.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules under the chart tooltip and the graph key: chart text, live item targets, the catalog. */
class BazaarChartTest {
    /**
     * Two labelled axis rows, which the test expects to read as 2.5k and 1,000, point-only rows
     * between them, and a closing caption row ending in now; the reject cases cut broken charts
     * from these rows.
     */
    static final List<String> LINES = List.of(
            "§72│5k ┼●       ●",
            "     │ ●     ● ",
            "     │  ●   ●  ",
            "1,000┼   ●●●   ──",
            "   24h    12h    now");

    @Test
    void parseReadsLabelsPointsAndTimes() {
        BazaarChart chart = BazaarChart.parse("§aSell Price (1d)", LINES);
        assertNotNull(chart);
        assertEquals(List.of(2500.0, 1000.0), chart.labels().stream().map(BazaarChart.Label::value).toList());
        assertEquals(List.of("2.5k", "1k"), chart.labels().stream().map(BazaarChart.Label::text).toList());
        assertEquals(List.of("24h", "12h", "now"), chart.times());
        // The widest row after the axis is 11 characters, so the top row's points at columns 0 and
        // 8 get x = 8 / (11 - 1) = 0.8 and y = 0.
        assertEquals(11, chart.columns());
        assertEquals(new BazaarChart.Point(0, 0), chart.points().getFirst());
        assertEquals(new BazaarChart.Point(0.8, 0), chart.points().get(1));
        // Two points in each of the first three rows plus three in the 1,000 row make nine.
        assertEquals(9, chart.points().size());
        assertEquals(1_230_000, BazaarChart.number("1.23M"));
        assertEquals("1.23m", BazaarChart.shortNumber(1_234_567));
    }

    @Test
    void parseRejectsWhatIsNotAWholeChart() {
        assertNull(BazaarChart.parse("Enchanted Carrot", LINES), "not a chart title");
        // Without the top row only one label is left, which is not enough.
        assertNull(BazaarChart.parse("Buy Price", LINES.subList(1, 5)), "one label");
        assertNull(BazaarChart.parse("Buy Price", List.of("1,000┼●  ●  ●  ●", "3,000┼ ●  ●  ●  ●", LINES.get(4))),
                "rising axis");
        // Two columns after the axis are too narrow, captions must end in now, and a chart with
        // every point blanked out is rejected.
        assertNull(BazaarChart.parse("Buy Price", List.of(LINES.get(0), "1,000┼ ●", LINES.get(4))), "too narrow");
        assertNull(BazaarChart.parse("Buy Price", List.of(LINES.get(0), LINES.get(3), "   24h    12h")), "no now");
        assertNull(BazaarChart.parse("Buy Price", List.of(LINES.get(0).replace('●', ' '),
                LINES.get(3).replace('●', ' '), LINES.get(4))), "no points");
    }

    @Test
    void segmentsJoinOnlyForwardStepsWithinTheGap() {
        var a = new BazaarChart.Point(0.30, 0.5);
        var b = new BazaarChart.Point(0.35, 0.5);
        var c = new BazaarChart.Point(0.50, 0.5);
        var d = new BazaarChart.Point(0.10, 0.5);
        var outside = new BazaarChart.Point(0.55, 1.5);
        assertEquals(List.of(new BazaarChart.Segment(a, b)), BazaarChart.segments(List.of(a, b, c, d), 0.1));
        assertEquals(List.of(), BazaarChart.segments(List.of(b, outside), 0.5));
        assertEquals(List.of(), BazaarChart.segments(List.of(a, b), 0));
        assertEquals(List.of(), BazaarChart.segments(List.of(a, b), Double.NaN));
    }

    @Test
    void targetsFromLiveItemsNameBooksAndRejectControlsAndCharts() {
        // The formatting code and BUY prefix are cut from the name; a book with one enchantment
        // gets an ENCHANTMENT_ id and a Roman level, 49 giving XLIX.
        assertEquals(new BazaarGraphTarget("ENCHANTED_CARROT", "Enchanted Carrot"),
                BazaarGraphTarget.from("ENCHANTED_CARROT", "§aBUY Enchanted Carrot", Map.of()));
        assertEquals(new BazaarGraphTarget("ENCHANTMENT_ULTIMATE_WISE_5", "Ultimate Wise V"),
                BazaarGraphTarget.from("ENCHANTED_BOOK", "Enchanted Book", Map.of("ultimate_wise", 5)));
        assertEquals(new BazaarGraphTarget("ENCHANTMENT_ULTIMATE_BIG_BRAIN_49", "Big Brain XLIX"),
                BazaarGraphTarget.from("ENCHANTED_BOOK", "Enchanted Book", Map.of("ultimate_big_brain", 49)));
        // Two enchantments, or level 51, give no target.
        assertNull(BazaarGraphTarget.from("ENCHANTED_BOOK", "Enchanted Book", Map.of("sharpness", 5, "smite", 5)));
        assertNull(BazaarGraphTarget.from("ENCHANTED_BOOK", "Enchanted Book", Map.of("sharpness", 51)));
        assertEquals(new BazaarGraphTarget("", "Bundle of Books"),
                BazaarGraphTarget.from("ENCHANTED_BOOK", "Bundle of Books", Map.of()));
        // Menu controls, volume rows and command hints are rejected, unlike the enchantment-less
        // bundle above.
        assertNull(BazaarGraphTarget.from("", "Go Back", Map.of()));
        assertNull(BazaarGraphTarget.from("", "Instant Buy Volume", Map.of()));
        assertNull(BazaarGraphTarget.from("", "/bz carrot", Map.of()));
        assertTrue(new BazaarGraphTarget("", "Enchanted Carrot").matches(new BazaarGraphTarget("X", "enchanted carrot")));
        assertFalse(new BazaarGraphTarget("A", "Same").matches(new BazaarGraphTarget("B", "Same")));
    }

    @Test
    void catalogKeepsBazaarItemsAndUnambiguousNamesWithBookAliases() {
        // Flags 3 and strings naming BAZAAR keep an entry; flags 2 and an array of flags drop it,
        // and the tag "bad id!" is dropped despite flags 1.
        BazaarGraphCatalog catalog = BazaarGraphCatalog.parse("""
                [{"tag": "ENCHANTED_CARROT", "name": "§aEnchanted Carrot", "flags": 3},
                 {"tag": "HYPERION", "name": "Hyperion", "flags": 2},
                 {"tag": "CLOVER", "name": "Clover", "flags": "AUCTION, BAZAAR"},
                 {"tag": "CLOVER_2", "name": "clover", "flags": "BAZAAR"},
                 {"tag": "ENCHANTMENT_ULTIMATE_WISE_5", "name": "Ultimate Wise V", "flags": "BAZAAR"},
                 {"tag": "BROKEN", "name": "Broken", "flags": [1]},
                 {"tag": "bad id!", "name": "Bad", "flags": 1}]""");
        assertEquals(Set.of("ENCHANTED_CARROT", "CLOVER", "CLOVER_2", "ENCHANTMENT_ULTIMATE_WISE_5"), catalog.ids().keySet());
        // Name lookup ignores case and the catalog name's formatting code, and returns the catalog
        // id with the caller's own spelling.
        assertEquals(new BazaarGraphTarget("ENCHANTED_CARROT", "ENCHANTED carrot"),
                catalog.resolve(new BazaarGraphTarget("", "ENCHANTED carrot")));
        assertNull(catalog.resolve(new BazaarGraphTarget("", "Clover")), "two ids claim it");
        assertEquals("ENCHANTMENT_ULTIMATE_WISE_5", catalog.resolve(new BazaarGraphTarget("", "ultimate wise v")).id());
        assertNull(catalog.resolve(new BazaarGraphTarget("HYPERION", "Hyperion")));
        assertNull(catalog.resolve(new BazaarGraphTarget("OTHER", "Enchanted Carrot")), "an id is not looked up by name");
    }
}
