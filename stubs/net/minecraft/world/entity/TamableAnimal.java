// Stand-in for Minecraft's net.minecraft.world.entity.TamableAnimal: nothing tames an animal in the stand-in.
package net.minecraft.world.entity;

import net.minecraft.world.entity.animal.Animal;

public class TamableAnimal extends Animal {
    public boolean isTame() { return false; }

    public EntityReference<LivingEntity> getOwnerReference() { return null; }

    public LivingEntity getOwner() { return null; }
}
