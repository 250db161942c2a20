// Stand-in for Minecraft's net.minecraft.server.network.ServerConfigurationPacketListenerImpl: only the members better_claim calls.
package net.minecraft.server.network;

import net.minecraft.network.DisconnectionDetails;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;

public class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        super(server, connection, cookie);
    }

    private static final ConfigurationTask.Type JOIN_WORLD = new ConfigurationTask.Type();
    private ConfigurationTask.Type finished;

    /** The client finished configuring: the join-world step is done (the start places the player itself). */
    public void handleConfigurationFinished(ServerboundFinishConfigurationPacket packet) { finishCurrentTask(JOIN_WORLD); }

    public void finishCurrentTask(ConfigurationTask.Type type) { finished = type; }

    public boolean finished() { return finished == JOIN_WORLD; }

    @Override
    public void onDisconnect(DisconnectionDetails details) {}
}
