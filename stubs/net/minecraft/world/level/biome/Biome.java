// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's map colours.
package net.minecraft.world.level.biome;

public record Biome(int waterColor, int grassColor, int foliageColor) {
    public int getWaterColor() { return waterColor; }

    public int getGrassColor(int x, int z) { return grassColor; }

    public int getFoliageColor() { return foliageColor; }
}
