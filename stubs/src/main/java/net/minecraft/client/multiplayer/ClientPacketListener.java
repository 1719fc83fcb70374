/* Stand-in for the game's connection: not the real class. A sent command fires Fabric's event. */
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class ClientPacketListener {
    public void sendCommand(String command) {
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
    }
}
