// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }
}
