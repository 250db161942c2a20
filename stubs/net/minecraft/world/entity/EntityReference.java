// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: the id of a referenced entity.
package net.minecraft.world.entity;

import java.util.UUID;

public record EntityReference<T extends Entity>(UUID uuid) {
}
