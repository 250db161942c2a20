// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: only the members better_claim calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    public Entity getOwner() { return null; }
}
