// Stand-in for Minecraft's net.minecraft.world.entity.animal.feline.Cat: better_claim only checks for the type.
package net.minecraft.world.entity.animal.feline;

import net.minecraft.world.entity.TamableAnimal;

public class Cat extends TamableAnimal {
}
