/*
 * Stand-in for the game's input constants: not the real class. Keys are SDL scancodes (G is 10,
 * the shifts 225 and 229, the controls 224 and 228) and mouse buttons SDL's (1 left, 3 right);
 * isKeyDown reads the key state that the host sets.
 */
package com.mojang.blaze3d.platform;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public enum Type { KEYBOARD, MOUSE }

    public static final class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return "key." + type.name().toLowerCase(Locale.ROOT) + "." + value;
        }
    }

    /** Reads a key back from its saved name, as made by Key.getName. */
    public static Key getKey(String name) {
        String[] parts = name.split("\\.");
        return new Key(Type.valueOf(parts[1].toUpperCase(Locale.ROOT)), Integer.parseInt(parts[2]));
    }

    public static boolean isKeyDown(int scancode) {
        return DOWN.contains(scancode);
    }

    /** The host's part: a key went down or up. */
    public static void setKeyDown(int scancode, boolean down) {
        if (down) DOWN.add(scancode); else DOWN.remove(scancode);
    }
}
