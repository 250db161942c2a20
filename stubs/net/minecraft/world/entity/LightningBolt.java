// Stand-in for Minecraft's net.minecraft.world.entity.LightningBolt: the player who caused it and its tick.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;

public class LightningBolt extends Entity {
    private ServerPlayer cause;

    public ServerPlayer getCause() { return cause; }

    public void setCause(ServerPlayer cause) { this.cause = cause; }

    public void tick() {}
}
