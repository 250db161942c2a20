// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's map colours (the stand-in's chunks have no
// biome, so there is none).
package net.minecraft.world.level.biome;

public class Biome {
    public int getWaterColor() { return 0; }

    public int getGrassColor(int x, int z) { return 0; }

    public int getFoliageColor() { return 0; }
}
