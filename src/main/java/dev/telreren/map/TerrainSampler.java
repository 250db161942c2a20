/*
 * Renders one chunk into 256 opaque ARGB pixels, stored row-major at index z*16+x, for a top-down
 * map. For each column it starts at the WORLD_SURFACE height and walks down past blocks with no
 * map colour until it reaches a fluid or the world's minimum Y. It then takes a colour from the
 * biome for water, grass and leaves, or from the block's map colour otherwise. Finally it shades
 * the colour by the height difference to the western column; water is also darkened by its depth.
 */
package dev.telreren.map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

public final class TerrainSampler {
    private TerrainSampler() {
    }

    public static int[] sample(Level level, LevelChunk chunk) {
        int[] pixels = new int[16 * 16];
        var pos = new BlockPos.MutableBlockPos();
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                int wx = baseX + x;
                int wz = baseZ + z;
                int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                pos.set(wx, y, wz);
                BlockState state = chunk.getBlockState(pos);
                // The descent skips blocks whose map colour is 0 and stops at any fluid, so water
                // surfaces are not walked through.
                while (y > level.getMinY()
                    && state.getMapColor(level, pos).col == 0
                    && state.getFluidState().isEmpty()) {
                    pos.setY(--y);
                    state = chunk.getBlockState(pos);
                }

                int rgb;
                if (state.getFluidState().is(FluidTags.WATER)) {
                    // Biome noise is sampled at quarter-block resolution, hence the shift by 2.
                    Biome biome = chunk.getNoiseBiome(wx >> 2, y >> 2, wz >> 2).value();
                    rgb = biome.getWaterColor();
                    // Counts water blocks downward from the surface, up to 12. This feeds the
                    // depth shading.
                    int depth = 0;
                    while (depth < 12
                        && y - depth > level.getMinY()
                        && chunk.getBlockState(pos.setY(y - depth)).getFluidState().is(FluidTags.WATER)) {
                        depth++;
                    }
                    // The depth loop moved pos, so it is put back to the surface before later
                    // uses.
                    pos.setY(y);
                    rgb = shade(rgb, depth, true);
                } else if (state.is(Blocks.GRASS_BLOCK)
                    || state.is(Blocks.SHORT_GRASS)
                    || state.is(Blocks.TALL_GRASS)) {
                    rgb = chunk.getNoiseBiome(wx >> 2, y >> 2, wz >> 2).value().getGrassColor(wx, wz);
                } else if (state.is(BlockTags.LEAVES)) {
                    rgb = chunk.getNoiseBiome(wx >> 2, y >> 2, wz >> 2).value().getFoliageColor();
                } else {
                    rgb = state.getMapColor(level, pos).col;
                    if (rgb == 0) {
                        // A colourless block reached at the minimum Y gets this fixed dark colour
                        // instead of black.
                        rgb = 0x15202A;
                    }
                }

                // Column 0 uses its own height because its west neighbour lies in another chunk,
                // which gives a neutral edge. The difference is clamped to -3..3. For example,
                // standing 2 blocks above the west column gives a factor of 1.09.
                int westY = x == 0 ? y : chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x - 1, z);
                // Water pixels are shaded twice: first for depth, then for slope.
                pixels[z * 16 + x] = 0xff000000 | shade(rgb, Math.clamp(y - westY, -3, 3), false);
            }
        }
        return pixels;
    }

    /**
     * For water the factor is 1 - 0.026 per block of depth, floored at 0.69, so a depth of 12
     * gives 0.688, which becomes 0.69. For land it is 1 + 0.045 per step, clamped to 0.84..1.14,
     * so -3 gives 0.865 and +3 gives 1.135. Each channel is scaled, rounded and clamped to 0..255.
     */
    private static int shade(int rgb, int amount, boolean water) {
        float factor = water
            ? Math.max(0.69F, 1F - amount * 0.026F)
            : Math.clamp(1F + amount * 0.045F, 0.84F, 1.14F);
        int r = Math.clamp(Math.round((rgb >> 16 & 255) * factor), 0, 255);
        int g = Math.clamp(Math.round((rgb >> 8 & 255) * factor), 0, 255);
        int b = Math.clamp(Math.round((rgb & 255) * factor), 0, 255);
        return r << 16 | g << 8 | b;
    }
}
