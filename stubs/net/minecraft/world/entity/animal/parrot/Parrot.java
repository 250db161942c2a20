// Stand-in for Minecraft's net.minecraft.world.entity.animal.parrot.Parrot: better_claim only checks for the type.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.world.entity.TamableAnimal;

public class Parrot extends TamableAnimal {
}
