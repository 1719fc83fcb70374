/*
 * Full-screen history graph for one bazaar target, with range, metric, zoom and buy/sell
 * comparison controls. Each load shows cached history at once and then requests fresh data
 * asynchronously. A revision counter tags every request, so replies arriving after a newer load or
 * after the screen closed are dropped. Any control change clears and rebuilds all widgets through
 * repositionElements, then recomputes the plot from the loaded history.
 */
package com.jalvaren.gui.bazaar;

import com.jalvaren.core.BazaarGraphTarget;
import com.jalvaren.core.BazaarHistory;
import com.jalvaren.core.BazaarHistoryClient;
import com.jalvaren.core.BazaarHistoryRecovery;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class BazaarHistoryScreen extends Screen {
    private final AbstractContainerScreen<?> parent;
    private final BazaarGraphTarget target;
    private final ZoneId zone = ZoneId.systemDefault();
    private final DateTimeFormatter preciseTime = DateTimeFormatter.ofPattern("MMM d HH:mm:ss z").withZone(zone);
    private BazaarHistoryClient.Range range = BazaarHistoryClient.Range.DAY;
    private BazaarHistory.Metric metric = BazaarHistory.Metric.BUY_PRICE;
    private BazaarHistory history;
    private BazaarHistory.Plot plot;
    private Component status = message("loading");
    /**
     * Raised by load and onClose; a reply is applied only while its captured value still equals
     * this.
     */
    private int revision;
    /**
     * Always 1, 2, 4 or 8; the visible window is the range's duration divided by it.
     */
    private int zoom = 1;
    /**
     * Lets the first init start loading while later inits, such as after a resize, only rebuild
     * the plot.
     */
    private boolean started;
    private boolean compare;
    private boolean refreshFailed;
    private Button retryButton;

    public BazaarHistoryScreen(AbstractContainerScreen<?> parent, BazaarGraphTarget target) {
        super(Component.literal(target.query()));
        this.parent = parent;
        this.target = target;
    }

    private static Component message(String key) {
        return Component.translatable("screen.coflmod.history." + key);
    }

    private static Component metricName(BazaarHistory.Metric metric) {
        return message(metric.name().toLowerCase(Locale.ROOT));
    }

    @Override
    protected void init() {
        int x = 16;
        for (BazaarHistoryClient.Range span : BazaarHistoryClient.Range.values()) {
            Button button = addRenderableWidget(Button.builder(
                    message(span.name().toLowerCase(Locale.ROOT)), selected -> {
                        range = span;
                        zoom = 1;
                        load();
                        repositionElements();
                    }).bounds(x, 31, 32, 20).build());
            // The button for the current range is disabled, which marks it as selected; rebuilding
            // the widgets refreshes this state.
            button.active = span != range;
            x += 36;
        }
        addRenderableWidget(Button.builder(
                message(compare ? "compare_on" : "compare"), button -> {
                    compare = !compare;
                    button.setMessage(message(compare ? "compare_on" : "compare"));
                    updatePlot();
                }).bounds(width - 146, 31, 70, 20).build());
        // Cycles 1, 2, 4, 8 and back to 1.
        addRenderableWidget(Button.builder(Component.literal("Zoom ×" + zoom), button -> changeZoom(zoom == 8 ? 1 : zoom * 2))
                .bounds(width - 72, 31, 56, 20)
                .tooltip(Tooltip.create(message("zoom_help"))).build());
        // Metric buttons sit in three equal columns across the width minus margins, 4 pixels
        // apart, at the metric's own column and row.
        int columnWidth = (width - 40) / 3;
        for (BazaarHistory.Metric choice : BazaarHistory.Metric.values()) {
            Button button = addRenderableWidget(Button.builder(metricName(choice), selected -> {
                        metric = choice;
                        updatePlot();
                        repositionElements();
                    })
                    .bounds(16 + choice.column() * (columnWidth + 4), 55 + choice.row() * 23, columnWidth, 20)
                    .build());
            button.active = choice != metric;
            if (choice.moving()) {
                button.setTooltip(Tooltip.create(message("moving_help")));
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width - 76, height - 27, 60, 20).build());
        // Kept in a field so request can show it after a failed refresh; it stays hidden unless
        // refreshFailed is set.
        retryButton = addRenderableWidget(Button.builder(message("retry"), button -> load())
                .bounds(width - 142, height - 27, 60, 20).build());
        retryButton.visible = refreshFailed;
        if (!started) {
            started = true;
            load();
        } else {
            updatePlot();
        }
    }

    @Override
    protected void repositionElements() {
        clearWidgets();
        init();
    }

    private void changeZoom(int value) {
        zoom = value;
        updatePlot();
        repositionElements();
    }

    /**
     * A null plot makes the background draw the status text instead of a chart.
     */
    private void updatePlot() {
        if (history == null || history.samples().isEmpty()) {
            plot = null;
            return;
        }
        // Without a requested end the window ends now.
        Instant end = history.requestedEnd() == null ? Instant.now() : history.requestedEnd();
        long milliseconds = range.duration.toMillis() / zoom;
        // Windows over one day get wider tick spacing; for example a 400-wide screen with 50-pixel
        // ticks gives 318 / 50 + 1 = 7 ticks, and the count is clamped to 2 to 7.
        int tickWidth = milliseconds > 86_400_000L ? 85 : 50;
        int ticks = Math.clamp((width - 82) / tickWidth + 1, 2, 7);
        plot = history.plot(metric, end.minusMillis(milliseconds), end, ticks, compare, zone);
    }

    private void load() {
        // The pre-incremented revision becomes this request's id, so any older reply still in
        // flight is ignored.
        int request = ++revision;
        // Cached data is plotted at once so the screen is not blank while the fresh request runs.
        history = BazaarHistoryClient.cached(target, range);
        updatePlot();
        status = message("loading");
        refreshFailed = false;
        if (retryButton != null) {
            retryButton.visible = false;
        }
        request(request, range, false);
    }

    private void request(int request, BazaarHistoryClient.Range requestedRange, boolean retry) {
        // The completion callback is moved onto the client thread before it touches screen fields.
        BazaarHistoryClient.load(target, requestedRange).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
            // Drops the reply if a newer load started or this screen is no longer shown.
            if (request != revision || Minecraft.getInstance().gui.screen() != this) {
                return;
            }
            if (error != null) {
                // One automatic retry after two seconds, only when the cached data is stale and
                // the error is retryable; the delayed call checks revision and screen again before
                // retrying.
                if (!retry && BazaarHistoryClient.stale(target, requestedRange)
                        && BazaarHistoryClient.retryable(error)) {
                    CompletableFuture.delayedExecutor(2, TimeUnit.SECONDS)
                            .execute(() -> Minecraft.getInstance().execute(() -> {
                                if (request == revision
                                        && Minecraft.getInstance().gui.screen() == this) {
                                    request(request, requestedRange, true);
                                }
                            }));
                    return;
                }
                status = message("error");
                refreshFailed = BazaarHistoryClient.refreshFailed(target, requestedRange);
                retryButton.visible = refreshFailed;
                return;
            }
            history = result;
            updatePlot();
            // The status only shows while the plot is null: empty history gives "empty", otherwise
            // the chosen metric had nothing to plot.
            status = message(result.samples().isEmpty() ? "empty" : "empty_metric");
        }));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xf0101724);
        graphics.text(font, font.plainSubstrByWidth(target.query(), width - 32), 16, 14, 0xffffffff, false);
        if (plot == null) {
            graphics.text(font, status, 16, 115, 0xffcdd6e5, false);
            return;
        }
        // The chart fills the width minus 16-pixel margins, from y 103 down to 34 pixels above the
        // bottom.
        int x = 16;
        int y = 103;
        int w = width - 32;
        int h = height - 137;
        MutableComponent source = Component.empty().append(message(metric.moving() ? "moving_source" : "source"));
        Instant requestedEnd = history.requestedEnd() == null ? Instant.now() : history.requestedEnd();
        if (BazaarHistoryRecovery.incomplete(history, range, requestedEnd)) {
            source.append(" | ").append(
                    message("incomplete").copy().withColor(0xffcc66));
        }
        // Converts the gap tolerance into a fraction of the plotted span; a tolerance of one hour
        // over a one-day plot would give 1/24.
        double maximumGap = (double) BazaarHistoryRecovery.gapTolerance(range).toMillis() / (plot.to() - plot.from());
        BazaarChartRenderer.draw(font, x, y, w, h, graphics,
                new BazaarChartTooltip(plot.chart(), metric.buy(), metric.volume()), source, maximumGap);
        BazaarChartRenderer.Bounds bounds = BazaarChartRenderer.bounds(x, y, w, h);
        if (compare) {
            // The comparison series uses the colour of the other side, matching the legend drawn
            // below it.
            BazaarChartRenderer.series(graphics, bounds, plot.comparison(), metric.buy() ? 0xffd99cff : 0xff54dcff, maximumGap);
        }
        if (compare) {
            graphics.text(font, message("legend_buy"), width - 92, y + 3, 0xff54dcff, false);
            graphics.text(font, message("legend_sell"), width - 52, y + 3, 0xffd99cff, false);
        }
        if (mouseX >= bounds.left() && mouseX <= bounds.right()
                && mouseY >= bounds.top() && mouseY <= bounds.bottom()) {
            // Mouse position becomes a 0–1 fraction across the plot, and the nearest sample is
            // found from it.
            double fraction = (double) (mouseX - bounds.left()) / (bounds.right() - bounds.left());
            BazaarHistory.Sample sample = plot.nearest(fraction);
            // The guide line is drawn at the sample's own time rather than at the cursor, so it
            // snaps to real data.
            int at = bounds.left() + (int) Math.round((sample.time().toEpochMilli() - plot.from())
                    / (double) (plot.to() - plot.from()) * (bounds.right() - bounds.left()));
            graphics.verticalLine(at, bounds.top(), bounds.bottom(), 0xff99aabd);
            ArrayList<Component> lines = new ArrayList<>();
            lines.add(Component.literal(preciseTime.format(sample.time())));
            lines.add(valueLine(sample, metric));
            if (compare) {
                lines.add(valueLine(sample, metric.counterpart()));
            }
            graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
        ZonedDateTime start = Instant.ofEpochMilli(plot.from()).atZone(zone);
        ZonedDateTime end = Instant.ofEpochMilli(plot.to()).atZone(zone);
        DateTimeFormatter date = DateTimeFormatter.ofPattern("MMM d HH:mm");
        String period = date.format(start) + " – " + date.format(end) + " "
                + end.getZone().getDisplayName(TextStyle.SHORT, Locale.getDefault());
        // A stale warning replaces the period line, with less width so it stays clear of the retry
        // and done buttons.
        if (refreshFailed) {
            graphics.text(font, font.plainSubstrByWidth(message("stale").getString(), width - 166),
                    16, height - 21, 0xffffcc66, false);
        } else {
            graphics.text(font, font.plainSubstrByWidth(period, width - 100), 16, height - 21, 0xff99aabd, false);
        }
    }

    private Component valueLine(BazaarHistory.Sample sample, BazaarHistory.Metric choice) {
        NumberFormat number = NumberFormat.getNumberInstance();
        // Volume shows whole numbers and prices up to two decimals; non-finite values print as a
        // dash.
        number.setMaximumFractionDigits(choice.volume() ? 0 : 2);
        double value = BazaarHistory.value(sample, choice);
        return Component.literal(metricName(choice).getString() + ": "
                        + (Double.isFinite(value) ? number.format(value) : "—"))
                .withColor(choice.buy() ? 0x54dcff : 0xd99cff);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Mouse button 3 inside the chart's vertical band cycles zoom like the zoom button.
        if (event.button() == 3 && event.y() >= 103 && event.y() < height - 34) {
            changeZoom(zoom == 8 ? 1 : zoom * 2);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Passes releases to BazaarCharts so a mouse-bound graph key clears its held latch while
        // this screen is open.
        BazaarCharts.releaseMouse(event);
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (y >= 103 && y < height - 34 && vertical != 0) {
            // Scrolling up doubles and down halves, clamped to 1–8; zoom 1 halved gives 0, which
            // clamps back to 1.
            changeZoom(Math.clamp(vertical > 0 ? zoom * 2 : zoom / 2, 1, 8));
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Invalidates any pending request so a late reply cannot change the closed screen.
        ++revision;
        Minecraft client = Minecraft.getInstance();
        // Returns to the parent container only if it is still the player's open menu; otherwise
        // all screens close.
        client.gui.setScreen(client.player == null
                        || client.player.containerMenu != parent.getMenu()
                ? null : parent);
    }

}
