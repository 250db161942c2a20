// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: holds the blocks that are set in it, air elsewhere.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final ChunkPos pos;
    private final Map<List<Integer>, BlockState> blocks = new HashMap<>();
    private final Holder<Biome> biome;

    public LevelChunk(ChunkPos pos, Biome biome) {
        this.pos = pos;
        this.biome = Holder.direct(biome);
    }

    public ChunkPos getPos() { return pos; }

    public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(key(pos), Blocks.AIR.defaultBlockState()); }

    // The height above the highest block of the column (the level's bottom in an empty column).
    public int getHeight(Heightmap.Types type, int x, int z) {
        return blocks.keySet().stream().filter(at -> (at.get(0) & 15) == x && (at.get(2) & 15) == z)
                .mapToInt(at -> at.get(1) + 1).max().orElse(-64);
    }

    private static List<Integer> key(BlockPos pos) { return List.of(pos.getX(), pos.getY(), pos.getZ()); }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biome; }
}
