// Stand-in for Minecraft's net.minecraft.world.phys.EntityHitResult: a hit on an entity (the stand-in casts no rays at
// entities, so there is none).
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    public Entity getEntity() { return null; }
}
