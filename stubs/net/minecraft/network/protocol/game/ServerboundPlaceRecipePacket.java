// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket (the recipe is not modelled).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundPlaceRecipePacket(int containerId) implements Packet<Object> {
}
