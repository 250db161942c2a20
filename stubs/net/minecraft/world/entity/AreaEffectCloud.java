// Stand-in for Minecraft's net.minecraft.world.entity.AreaEffectCloud: who made it (nobody, in the stand-in).
package net.minecraft.world.entity;

public class AreaEffectCloud extends Entity {
    public LivingEntity getOwner() { return null; }
}
