/*
 * Checks BazaarCharts.chart against the chart item from ExampleRun, whose lore draws a text chart.
 * One test draws the returned tooltip into an offscreen frame and inspects its texts and pixels.
 * The other changes the shared key, window and config state that hide the chart, restoring each
 * before the next check.
 */
package com.jalvaren.gui.bazaar;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvaren.TestHost;
import com.jalvaren.config.CoflModConfig;
import com.mojang.blaze3d.platform.InputConstants;

import example.ExampleRun;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.sdl.SDLScancode;

/** A bazaar graph item's tooltip drawn as a chart. */
class ChartTooltipTest extends TestHost {
    @Test
    void graphItemTooltipIsDrawnAsAChartThroughTheRegisteredRenderer() {
        ItemStack chart = ExampleRun.chartItem();
        BazaarChartTooltip tooltip = BazaarCharts.chart(chart);
        assertNotNull(tooltip);
        GuiGraphicsExtractor frame = new GuiGraphicsExtractor(480, 320, 1);
        frame.setTooltipForNextFrame(client.font, List.of(chart.getHoverName()), Optional.of(tooltip), 10, 40, null);
        // Tooltips are deferred, so the texts and pixels checked below exist only once this call
        // has drawn them.
        frame.extractDeferredElements();
        // The axis labels come back shortened, so lore "1,250" is drawn as "1.25k". The failure
        // message prints every drawn text.
        assertTrue(frame.texts().containsAll(List.of("Buy Price", "Coins", "1.25k", "1.15k", "24h", "now")), frame.texts().toString());
        int[] pixels = frame.image().getRGB(0, 0, 480, 320, null, 0, 480);
        assertTrue(Arrays.stream(pixels).filter(pixel -> pixel == 0xFF54DCFF).count() > 40, "buy-coloured points drawn");
    }

    @Test
    void chartIsHiddenWhileShiftIsHeldOnSmallWindowsAndWhenTurnedOff() {
        ItemStack chart = ExampleRun.chartItem();
        InputConstants.setKeyDown(SDLScancode.SDL_SCANCODE_RSHIFT, true);
        assertNull(BazaarCharts.chart(chart));
        InputConstants.setKeyDown(SDLScancode.SDL_SCANCODE_RSHIFT, false);
        // A GUI-scaled height of 149 already hides the chart; the resize to 320 below brings it
        // back for the later checks.
        client.getWindow().resize(480, 149);
        assertNull(BazaarCharts.chart(chart));
        client.getWindow().resize(480, 320);
        CoflModConfig.get().readableBazaarCharts = false;
        assertNull(BazaarCharts.chart(chart));
        CoflModConfig.get().readableBazaarCharts = true;
        assertNotNull(BazaarCharts.chart(chart));
        // With the setting on, an item of another name whose lore has only one chart-like line
        // still gives no chart.
        assertNull(BazaarCharts.chart(TestHost.item("Enchanted Carrot", "1,250 ┼ ●")));
    }
}
