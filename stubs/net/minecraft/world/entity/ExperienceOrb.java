// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: picked up (and gone) on touch.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public class ExperienceOrb extends Entity {
    public void playerTouch(Player player) { discard(); }
}
