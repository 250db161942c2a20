// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: who made it.
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
    private LivingEntity owner;

    public LivingEntity getOwner() { return owner; }

    public void setOwner(LivingEntity owner) { this.owner = owner; }
}
