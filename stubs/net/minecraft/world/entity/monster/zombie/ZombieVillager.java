// Stand-in for Minecraft's net.minecraft.world.entity.monster.zombie.ZombieVillager: better_claim only checks for the type.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.Mob;

public class ZombieVillager extends Mob {
}
