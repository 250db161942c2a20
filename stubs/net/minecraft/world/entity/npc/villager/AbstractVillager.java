// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.AbstractVillager: better_claim only checks for the type.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.Mob;

public class AbstractVillager extends Mob {
}
