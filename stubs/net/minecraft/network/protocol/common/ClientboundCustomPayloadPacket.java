// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket: a payload for the client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<Object> {
}
