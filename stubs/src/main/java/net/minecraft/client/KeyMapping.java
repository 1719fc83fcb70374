/*
 * Stand-in for the game's key mapping: not the real class. A mapping without a key (-1) is
 * unbound; click counts a press for every mapping on that key, and consumeClick takes one back.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.key = new InputConstants.Key(type, keyCode);
        ALL.add(this);
    }

    /** The host's part: a press of this key. */
    public static void click(InputConstants.Key pressed) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key.getType() == pressed.getType() && mapping.key.getValue() == pressed.getValue()) {
                mapping.clickCount++;
            }
        }
    }

    public boolean isUnbound() {
        return key.getValue() == -1;
    }

    public String saveString() {
        return key.getName();
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public boolean matchesMouse(MouseButtonEvent event) {
        return !isUnbound() && key.getType() == InputConstants.Type.MOUSE && key.getValue() == event.button();
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
