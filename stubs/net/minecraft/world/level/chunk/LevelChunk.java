// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a loaded chunk. The stand-in's level keeps the
// blocks, so a chunk answers air, the level's bottom as its height, and no biome.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final ChunkPos pos;

    public LevelChunk(ChunkPos pos) { this.pos = pos; }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos pos) { return Blocks.AIR.defaultBlockState(); }

    public int getHeight(Heightmap.Types type, int x, int z) { return -64; }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return null; }
}
