// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's map colours.
package net.minecraft.world.level.biome;

public class Biome {
    private final int waterColor, grassColor, foliageColor;

    public Biome(int waterColor, int grassColor, int foliageColor) {
        this.waterColor = waterColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    public int getWaterColor() { return waterColor; }

    /**
     * Ignores x and z; Minecraft's can vary by position.
     */
    public int getGrassColor(int x, int z) { return grassColor; }

    public int getFoliageColor() { return foliageColor; }
}
