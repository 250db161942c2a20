// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractHorse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.animal.Animal;

public class AbstractHorse extends Animal {
    /**
     * Always false here; the game reports the horse's tame flag.
     */
    public boolean isTamed() { return false; }
}
