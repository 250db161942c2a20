// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: experience points, picked up on touch.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class ExperienceOrb extends Entity {
    private final int value;

    public ExperienceOrb(int value) { this.value = value; }

    public int getValue() { return value; }

    public void playerTouch(Player player) {
        if (player instanceof ServerPlayer server) server.giveExperiencePoints(value);
        discard();
    }
}
