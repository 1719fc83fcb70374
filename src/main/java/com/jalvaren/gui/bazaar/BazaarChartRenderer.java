/*
 * Draws a bazaar history chart, either as an item tooltip sized from the GUI-scaled window or
 * through the static draw methods onto any surface. Drawing goes in layers: background and unit
 * title, horizontal grid lines with value labels, vertical grid lines with time labels, the two
 * axes, the data, then a footer. Chart labels and points carry fractional coordinates, which are
 * scaled into the plot rectangle from bounds. With a positive maximum gap, the data is drawn as
 * connected segments, and otherwise as separate dots.
 */
package com.jalvaren.gui.bazaar;

import com.jalvaren.core.BazaarChart;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;

/** Renders a hover tooltip with a grid, axis labels, and data points. */
public final class BazaarChartRenderer implements ClientTooltipComponent {
    private final BazaarChartTooltip data;

    public BazaarChartRenderer(BazaarChartTooltip data) {
        this.data = data;
    }

    @Override
    public int getWidth(Font font) {
        // Leaves 24 pixels of margin and clamps the width to 140..330. A scaled width of 200 gives
        // 176, 400 gives 330, and 100 gives 140.
        return Math.max(140, Math.min(330, Minecraft.getInstance().getWindow().getGuiScaledWidth() - 24));
    }

    @Override
    public int getHeight(Font font) {
        // Leaves 88 pixels of margin and clamps the height to 72..146. A scaled height of 200
        // gives 112, and 150 gives 72.
        return Math.max(72, Math.min(146, Minecraft.getInstance().getWindow().getGuiScaledHeight() - 88));
    }

    @Override
    public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor graphics) {
        // Uses this component's own width and height rather than the passed-in ones, so drawing
        // matches what getWidth and getHeight reported.
        draw(font, x, y, getWidth(font), getHeight(font), graphics, data,
                Component.translatable("tooltip.coflmod.chart.samples"));
    }

    public static void draw(Font font, int x, int y, int w, int h,
            GuiGraphicsExtractor graphics, BazaarChartTooltip data, Component footer) {
        // A gap of zero selects the dot-only drawing path.
        draw(font, x, y, w, h, graphics, data, footer, 0D);
    }

    /**
     * Draws a full graph surface.
     *
     * @param maximumGap treat gaps wider than this as missing data; values less
     * than or equal to zero draw only the points
     */
    public static void draw(Font font, int x, int y, int w, int h,
            GuiGraphicsExtractor graphics, BazaarChartTooltip data, Component footer,
            double maximumGap) {
        Bounds bounds = bounds(x, y, w, h);
        int left = bounds.left(), right = bounds.right(), top = bounds.top(), bottom = bounds.bottom();
        int pointColor = data.buy() ? 0xFF54DCFF : 0xFFD99CFF;
        graphics.fill(x, y, x + w, y + h, 0xF0101724);
        graphics.text(font, Component.translatable(data.volume() ? "tooltip.coflmod.chart.quantity"
                : "tooltip.coflmod.chart.coins"), x + 3, y + 3, 0xFFCDD6E5, false);

        // Starts far above any real row, so the first label always gets its text.
        int previous = -0x40000000;
        for (var label : data.chart().labels()) {
            // A label y of 0 lands on top and 1 on bottom. With top 17 and bottom 114, y 0.5 gives
            // 17 + round(48.5) = 66.
            int at = top + (int)Math.round(label.y() * (bottom - top));
            graphics.horizontalLine(left, right, at, 0xFF344356);
            // The grid line is still drawn, but text closer than a line height plus 2 to the last
            // drawn label is skipped. Labels with y of 1 or more always get text.
            if (at - previous < font.lineHeight + 2 && label.y() < 1) continue;
            graphics.text(font, label.text(), left - 5 - font.width(label.text()),
                    at - font.lineHeight / 2, 0xFFD8DFEA, false);
            previous = at;
        }
        int count = data.chart().times().size();
        for (int i = 0; i < count; i++) {
            // Spaces the time columns evenly from left to right. With count 1, 0/0.0 is NaN and
            // Math.round gives 0, so the single column sits on left.
            int at = left + (int)Math.round(i / (double)(count - 1) * (right - left));
            graphics.verticalLine(at, top, bottom, 0xFF283648);
            String time = data.chart().times().get(i);
            // Centres the time text on its column but clamps it so it stays inside the chart's
            // full width.
            int tx = Math.max(x, Math.min(x + w - font.width(time), at - font.width(time) / 2));
            graphics.text(font, time, tx, bottom + 6, 0xFFD8DFEA, false);
        }
        // The axes are drawn after the grid lines so they sit on top of them.
        graphics.verticalLine(left, top, bottom, 0xFF9AAABE);
        graphics.horizontalLine(left, right, bottom, 0xFF9AAABE);

        if (maximumGap > 0) {
            series(graphics, bounds, data.chart().points(), pointColor, maximumGap);
        } else {
            points(graphics, bounds, data.chart().points(), pointColor);
        }
        graphics.text(font, footer, x + 3, y + h - 11, 0xFF99AABD, false);
    }

    /**
     * Plot rectangle in absolute screen coordinates; right and bottom are the pixel positions of
     * fractional 1.
     */
    public record Bounds(int left, int right, int top, int bottom) {}

    /** Draws straight segments between points not split by a gap, then each point as a pixel. */
    public static void series(GuiGraphicsExtractor graphics, Bounds bounds,
            List<BazaarChart.Point> points, int color, double maximumGap) {
        int width = bounds.right() - bounds.left();
        int height = bounds.bottom() - bounds.top();
        for (var segment : BazaarChart.segments(points, maximumGap)) {
            // Endpoints use the same fractional-to-pixel scaling as the points below, so lines
            // meet their dots.
            int x1 = bounds.left() + (int)Math.round(segment.from().x() * width);
            int y1 = bounds.top() + (int)Math.round(segment.from().y() * height);
            int x2 = bounds.left() + (int)Math.round(segment.to().x() * width);
            int y2 = bounds.top() + (int)Math.round(segment.to().y() * height);
            // A vertical segment is filled as a single column, which also avoids dividing by zero
            // in the interpolation.
            if (x1 == x2) {
                graphics.fill(x1, Math.min(y1, y2), x1 + 1, Math.max(y1, y2) + 1, color);
                continue;
            }
            int previousY = y1;
            // Walks one pixel column at a time from x1 to x2, interpolating y linearly.
            for (int x = x1; x <= x2; x++) {
                int y = y1 + (int)Math.round((x - x1) * (double)(y2 - y1) / (x2 - x1));
                // Fills from the previous y to this y so steep slopes leave no gaps. A rise from y
                // 10 to 20 over 2 columns fills 10..15 and then 15..20.
                graphics.fill(x, Math.min(previousY, y), x + 1, Math.max(previousY, y) + 1, color);
                previousY = y;
            }
        }
        // Points are drawn after the segments, so isolated points between gaps stay visible.
        for (var point : points) {
            int x = bounds.left() + (int)Math.round(point.x() * width);
            int y = bounds.top() + (int)Math.round(point.y() * height);
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /** Computes the plot rectangle inside a chart of the given position and size. */
    public static Bounds bounds(int x, int y, int width, int height) {
        // Keeps 42 pixels on the left for value labels, 8 on the right, 17 on top for the title
        // and 32 at the bottom for time labels and the footer. For x 0, y 0, 200×146 this gives
        // left 42, right 192, top 17, bottom 114.
        return new Bounds(x + 42, x + width - 8, y + 17, y + height - 32);
    }

    public static void points(GuiGraphicsExtractor graphics, Bounds bounds,
            List<BazaarChart.Point> points, int color) {
        int left = bounds.left(), right = bounds.right(), top = bounds.top(), bottom = bounds.bottom();
        for (var point : points) {
            int px = left + (int)Math.round(point.x() * (right - left));
            int py = top + (int)Math.round(point.y() * (bottom - top));
            // Each point becomes a 3×3 square centred on its pixel.
            graphics.fill(px - 1, py - 1, px + 2, py + 2, color);
        }
    }
}
