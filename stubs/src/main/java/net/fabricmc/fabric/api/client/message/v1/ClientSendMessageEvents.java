/*
 * Stand-in for Fabric API's sent-message events: not the real class. ClientPacketListener fires
 * COMMAND with the command as sent, without its slash.
 */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    public static final Event<Command> COMMAND =
            new Event<>(listeners -> command -> listeners.forEach(listener -> listener.onSendCommand(command)));

    private ClientSendMessageEvents() {
    }

    public interface Command {
        void onSendCommand(String command);
    }
}
