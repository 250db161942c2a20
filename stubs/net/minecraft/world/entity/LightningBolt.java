// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: the player who caused it (none here) and its tick.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;

public class LightningBolt extends Entity {
    public ServerPlayer getCause() { return null; }

    public void tick() {}
}
