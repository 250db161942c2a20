// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only the type better_claim names.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types { WORLD_SURFACE }
}
