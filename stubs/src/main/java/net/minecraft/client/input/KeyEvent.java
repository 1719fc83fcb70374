/* Stand-in for the game's key event: not the real class. key is an SDL scancode. */
package net.minecraft.client.input;

public record KeyEvent(int key) {
}
