// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractHorse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;

public class AbstractHorse extends Animal {
    private boolean tamed;

    public boolean isTamed() { return tamed; }

}
