/*
 * The example: a short game session in the stand-in host, which plays the host's part and no
 * more. It starts the history API stand-in and points the mod at it, starts the client from
 * fabric.mod.json, opens a bazaar chest with Enchanted Carrot and a "Buy Price" chart item, ticks
 * until the item catalog is loaded, hovers the chart item and presses the graph key over the
 * product, runs the loop until the history screen no longer shows it loading, and writes that screen
 * and the chart tooltip to PNG files. The stand-in host applies no mixins: where one would hook the
 * host, this calls what that mixin calls.
 */
package example;

import com.jalvaren.core.BazaarGraphTarget;
import com.jalvaren.core.BazaarHistoryClient;
import com.jalvaren.gui.bazaar.BazaarChartTooltip;
import com.jalvaren.gui.bazaar.BazaarCharts;
import com.mojang.blaze3d.platform.InputConstants;
import com.sun.net.httpserver.HttpServer;

import historyapi.HistoryApiStub;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

import org.lwjgl.sdl.SDLScancode;

public final class ExampleRun {
    private static final int GRAPH_KEY = SDLScancode.SDL_SCANCODE_G;

    private ExampleRun() {
    }

    public static void main(String[] args) throws Exception {
        Path out = Path.of("target", "example");
        System.setProperty("fabric.configDir", out.resolve("config").toString());
        HttpServer api = HistoryApiStub.start(0);
        System.setProperty("coflmod.historyApi", "http://127.0.0.1:" + api.getAddress().getPort() + "/api");
        try {
            run(out);
        } finally {
            api.stop(0);
        }
    }

    private static void run(Path out) throws Exception {
        FabricLoader.getInstance().startClient();
        Minecraft client = Minecraft.getInstance();
        client.joinWorld();

        SimpleContainer chest = new SimpleContainer(27);
        ItemStack product = product("§aEnchanted Carrot", "ENCHANTED_CARROT");
        ItemStack chart = chartItem();
        chest.setItem(11, product);
        chest.setItem(15, chart);
        ChestMenu menu = new ChestMenu(chest);
        client.player.containerMenu = menu;
        ContainerScreen bazaar = new ContainerScreen(menu, Component.literal("Bazaar ➜ Farming"));
        client.gui.setScreen(bazaar);

        BazaarGraphTarget carrot = new BazaarGraphTarget("ENCHANTED_CARROT", "Enchanted Carrot");
        runLoop(client, () -> BazaarHistoryClient.resolve(carrot) != null, "the item catalog");

        // Hovering the chart item: BazaarChartTooltipMixin swaps the tooltip for the chart.
        GuiGraphicsExtractor frame = frame(client);
        int mouseX = bazaar.leftPos() + menu.getSlot(15).x + 8;
        int mouseY = bazaar.topPos() + menu.getSlot(15).y + 8;
        bazaar.extractRenderState(frame, mouseX, mouseY, 0);
        BazaarChartTooltip tooltip = BazaarCharts.chart(chart);
        frame.setTooltipForNextFrame(client.font, List.of(chart.getHoverName(),
                Component.translatable("tooltip.coflmod.chart.controls")), Optional.ofNullable(tooltip),
                mouseX, mouseY, chart.get(DataComponents.TOOLTIP_STYLE));
        frame.extractDeferredElements();
        File tooltipFile = write(frame, out.resolve("chart-tooltip.png"));

        // Pressing the graph key over the product: ContainerScreenMixin hands it to BazaarCharts.
        InputConstants.setKeyDown(GRAPH_KEY, true);
        KeyMapping.click(new InputConstants.Key(InputConstants.Type.KEYBOARD, GRAPH_KEY));
        boolean opened = BazaarCharts.handleKey(bazaar, new KeyEvent(GRAPH_KEY), product);
        InputConstants.setKeyDown(GRAPH_KEY, false);
        var screen = client.gui.screen();
        GuiGraphicsExtractor[] shown = new GuiGraphicsExtractor[1];
        runLoop(client, () -> {
            shown[0] = frame(client);
            screen.extractRenderState(shown[0], screen.width * 5 / 8, screen.height / 2 + 30, 0);
            shown[0].extractDeferredElements();
            return !shown[0].texts().contains("Loading history...");
        }, "the history on screen");
        frame = shown[0];
        File screenFile = write(frame, out.resolve("history-screen.png"));

        var history = BazaarHistoryClient.cached(carrot, BazaarHistoryClient.Range.DAY);
        System.out.println("Graph key opened a screen: " + opened);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString()
                + "\", " + history.samples().size() + " samples for the last day, from "
                + history.samples().getFirst().time() + " to " + history.samples().getLast().time());
        System.out.println("Chart tooltip: " + (tooltip == null ? "none"
                : tooltip.chart().points().size() + " points, axis " + tooltip.chart().labels().getFirst().text()
                + " to " + tooltip.chart().labels().getLast().text()));
        System.out.println("Wrote " + screenFile + " and " + tooltipFile);
    }

    public static void runLoop(Minecraft client, BooleanSupplier done, String what) throws InterruptedException {
        for (int tick = 0; !done.getAsBoolean(); tick++) {
            if (tick > 400) throw new IllegalStateException("Timed out waiting for " + what);
            client.tick();
            Thread.sleep(50);
        }
    }

    private static GuiGraphicsExtractor frame(Minecraft client) {
        return new GuiGraphicsExtractor(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight(), 2);
    }

    private static File write(GuiGraphicsExtractor frame, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        ImageIO.write(frame.image(), "png", file.toFile());
        return file.toFile();
    }

    public static ItemStack product(String name, String id) {
        CompoundTag attributes = new CompoundTag();
        attributes.putString("id", id);
        CompoundTag data = new CompoundTag();
        data.put("ExtraAttributes", attributes);
        return new ItemStack(1).set(DataComponents.CUSTOM_NAME, Component.literal(name))
                .set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }

    /** A "Buy Price" graph item whose lore is a text chart over the last day. */
    public static ItemStack chartItem() {
        List<Component> lore = new ArrayList<>();
        char[][] grid = new char[9][48];
        for (char[] row : grid) Arrays.fill(row, ' ');
        Arrays.fill(grid[8], '─');
        for (int column = 0; column < 48; column++) {
            grid[(int) Math.round(4 + 3.6 * Math.sin(column / 6.0))][column] = '●';
        }
        String[] labels = {"1,250", "1,200", "1,150"};
        for (int row = 0; row < grid.length; row++) {
            String prefix = row % 4 == 0 ? labels[row / 4] + " ┼" : "      │";
            lore.add(Component.literal("§7" + prefix + "§b" + new String(grid[row])));
        }
        lore.add(Component.literal("§7       24h             12h             now"));
        return new ItemStack(1).set(DataComponents.CUSTOM_NAME, Component.literal("§aBuy Price"))
                .set(DataComponents.LORE, new ItemLore(lore));
    }
}
