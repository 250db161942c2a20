// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile: who shot it.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    private Entity owner;

    public Entity getOwner() { return owner; }

    public void setOwner(Entity owner) { this.owner = owner; }
}
