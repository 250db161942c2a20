// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerSlotStateChangedPacket(int slotId, int containerId, boolean newState) implements Packet<Object> {
}
