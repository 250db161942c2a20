// Stand-in for Minecraft's net.minecraft.world.entity.animal.wolf.Wolf: better_claim only checks for the type.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.TamableAnimal;

public class Wolf extends TamableAnimal {
}
