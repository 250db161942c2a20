// Stand-in for Minecraft's net.minecraft.world.entity.animal.nautilus.AbstractNautilus: better_claim only checks for the type.
package net.minecraft.world.entity.animal.nautilus;

import net.minecraft.world.entity.TamableAnimal;

public class AbstractNautilus extends TamableAnimal {
}
