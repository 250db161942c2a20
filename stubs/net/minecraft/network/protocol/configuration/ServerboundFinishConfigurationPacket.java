// Stand-in for Minecraft's net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket.
package net.minecraft.network.protocol.configuration;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public record ServerboundFinishConfigurationPacket() implements Packet<ServerConfigurationPacketListenerImpl> {
}
