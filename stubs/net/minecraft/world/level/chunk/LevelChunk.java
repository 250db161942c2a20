// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded chunk of a level. It answers the
// blocks its level holds, heights from them, and one plains biome everywhere.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(0x3F76E4, 0x91BD59, 0x77AB2F));
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /** One above the highest block set in the column (x, z within the chunk); the level's bottom when none is. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int height = level.getMinY();
        for (BlockPos at : level.blockPositions())
            if (at.getX() == pos.getMinBlockX() + x && at.getZ() == pos.getMinBlockZ() + z) height = Math.max(height, at.getY() + 1);
        return height;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return PLAINS; }
}
