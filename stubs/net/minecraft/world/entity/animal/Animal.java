// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public class Animal extends Mob {
    // The stand-in's animals eat nothing.
    public boolean isFood(ItemStack stack) { return false; }
}
