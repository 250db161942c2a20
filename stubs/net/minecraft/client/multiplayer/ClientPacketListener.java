// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection to the stand-in server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class ClientPacketListener {
    private final Link link;
    private final List<PlayerInfo> listedPlayers = new ArrayList<>();

    public ClientPacketListener(Link link) { this.link = link; }

    /** How payloads and commands leave this client; the start supplies it. */
    public Link link() { return link; }

    /** The tab list; the start adds and removes the players the server lists. */
    public Collection<PlayerInfo> getListedOnlinePlayers() { return listedPlayers; }

    public void sendCommand(String command) { link.sendCommand(command); }

    public interface Link {
        void send(CustomPacketPayload payload);

        boolean canSend(Identifier channel);

        void sendCommand(String command);
    }
}
