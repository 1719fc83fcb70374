/*
 * Stand-in for the game's GUI drawing: not the real class. It draws onto a java.awt image, one GUI
 * pixel as scale by scale image pixels; text drops its formatting codes. A tooltip set for the
 * frame is drawn by extractDeferredElements with its lines and its TooltipComponent, turned into a
 * client component through Fabric's TooltipComponentCallback.
 */
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.TooltipComponentCallback;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final int width;
    private final int height;
    private final List<String> texts = new ArrayList<>();
    private Font tooltipFont;
    private List<Component> tooltipLines;
    private TooltipComponent tooltipData;
    private int tooltipX;
    private int tooltipY;

    public GuiGraphicsExtractor(int width, int height, int scale) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width * scale, height * scale, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.scale(scale, scale);
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage image() {
        return image;
    }

    /** Every text drawn so far, in drawing order, without formatting codes. */
    public List<String> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    /**
     * The font and shadow arguments are ignored: text is drawn with an AWT monospaced font and
     * never shadowed, whereas the game uses the given font and draws a shadow when asked.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        graphics.setColor(new Color(color, true));
        // Formatting codes are removed, not applied, unlike the game, which turns them into
        // colours and styles.
        String plain = text.replaceAll("\u00a7.", "");
        texts.add(plain);
        graphics.drawString(plain, x, y + 8);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    /**
     * The style argument is ignored, so the tooltip is always a flat dark box, whereas the game
     * chooses the background from that style.
     */
    public void setTooltipForNextFrame(Font font, List<Component> lines, Optional<TooltipComponent> data,
            int x, int y, Identifier style) {
        tooltipFont = font;
        tooltipLines = List.copyOf(lines);
        tooltipData = data.orElse(null);
        tooltipX = x;
        tooltipY = y;
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        setTooltipForNextFrame(font, lines, Optional.empty(), x, y, null);
    }

    /** The host's part at the end of a frame: draws the tooltip set for it, then forgets it. */
    public void extractDeferredElements() {
        if (tooltipLines == null) return;
        ClientTooltipComponent component = tooltipData == null ? null
                : TooltipComponentCallback.EVENT.invoker().getComponent(tooltipData);
        int w = component == null ? 0 : component.getWidth(tooltipFont);
        for (Component line : tooltipLines) w = Math.max(w, tooltipFont.width(line.getString()));
        int textHeight = tooltipLines.size() * (tooltipFont.lineHeight + 1);
        int h = textHeight + (component == null ? 0 : component.getHeight(tooltipFont));
        int x = Math.max(4, Math.min(tooltipX + 12, width - w - 4));
        int y = Math.max(4, Math.min(tooltipY - 12, height - h - 4));
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        for (int i = 0; i < tooltipLines.size(); i++) {
            text(tooltipFont, tooltipLines.get(i), x, y + i * (tooltipFont.lineHeight + 1), 0xFFFFFFFF, true);
        }
        if (component != null) {
            component.extractImage(tooltipFont, x, y + textHeight, w, h - textHeight, this);
        }
        tooltipLines = null;
    }
}
