/*
 * Stand-in for the game font: not the real class. Every character is 6 pixels wide and a line 9
 * high; GuiGraphicsExtractor draws text with a monospaced font of that size.
 */
package net.minecraft.client.gui;

public class Font {
    public static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * ADVANCE;
    }

    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.clamp(width / ADVANCE, 0, text.length()));
    }
}
