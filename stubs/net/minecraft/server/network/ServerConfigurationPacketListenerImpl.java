// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl: only the members better_claim calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    public void handleConfigurationFinished(ServerboundFinishConfigurationPacket packet) {}
}
