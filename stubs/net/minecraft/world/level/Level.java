// Stand-in for Minecraft's net.minecraft.world.level.Level: only the members better_claim calls.
package net.minecraft.world.level;

public class Level {
    public int getMinY() { return -64; }
}
