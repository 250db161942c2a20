// Stand-in for Minecraft's net.minecraft.world.level.block.state.pattern.BlockPattern: only its match, a box of blocks
// from a corner (x east, y down, z south here).
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class BlockPattern {
    /** The match that covers the position; the stand-in's patterns never match (its level holds no structures). */
    public BlockPatternMatch find(LevelReader level, BlockPos pos) { return null; }

    public static class BlockPatternMatch {
        private final LevelReader level;
        private final BlockPos frontTopLeft;
        private final int width, height, depth;

        public BlockPatternMatch(LevelReader level, BlockPos frontTopLeft, int width, int height, int depth) {
            this.level = level;
            this.frontTopLeft = frontTopLeft;
            this.width = width;
            this.height = height;
            this.depth = depth;
        }

        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getDepth() { return depth; }

        public BlockInWorld getBlock(int x, int y, int z) { return new BlockInWorld(level, frontTopLeft.offset(x, -y, z)); }
    }
}
