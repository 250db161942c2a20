// Stand-in for Minecraft's net.minecraft.world.entity.raid.Raider.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.Mob;

public class Raider extends Mob {
    /**
     * Always false here; the game checks for a raid.
     */
    public boolean hasActiveRaid() { return false; }
}
