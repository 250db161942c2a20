// Stand-in for Minecraft's net.minecraft.world.entity.EntityReference: better_claim only names the type.
package net.minecraft.world.entity;

public class EntityReference<T extends Entity> {
}
