// Stand-in for Minecraft's net.minecraft.world.level.Spawner: better_claim only checks for the type.
package net.minecraft.world.level;

public interface Spawner {
}
