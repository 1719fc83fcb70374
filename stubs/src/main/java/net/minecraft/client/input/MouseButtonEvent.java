/* Stand-in for the game's mouse button event: not the real class. Buttons count as SDL's do. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
