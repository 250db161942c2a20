// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl: only the members better_claim uses.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    /** Packets sent to this client, oldest first; the start and tests read (and may clear) them. */
    public final List<Packet<?>> sent = new ArrayList<>();
    /** Ids of the payload types the client receives (a vanilla client none); Fabric's canSend checks them. */
    public final Set<Identifier> clientChannels = new HashSet<>();

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        clientChannels.addAll(connection.channels);
    }

    public void send(Packet<?> packet) { sent.add(packet); }

    public void disconnect(Component reason) {
        if (!connection.isConnected()) return;
        connection.disconnect(reason);
        onDisconnect(new DisconnectionDetails(reason));
    }

    public void onDisconnect(DisconnectionDetails details) {}

    public void handleCustomClickAction(ServerboundCustomClickActionPacket packet) {}
}
