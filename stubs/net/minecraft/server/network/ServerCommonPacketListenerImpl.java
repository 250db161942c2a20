// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl: only the members better_claim uses.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
    }

    public void send(Packet<?> packet) {}
}
