/* Stand-in for the game mode: not the real class; it only shows that the player is in a world. */
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
