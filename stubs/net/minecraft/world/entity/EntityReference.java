// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: an entity remembered by its UUID.
package net.minecraft.world.entity;

import java.util.UUID;

public record EntityReference<T extends Entity>(UUID uuid) {
    public UUID getUUID() { return uuid; }
}
