// Stand-in for Minecraft's net.minecraft.world.level.block.state.pattern.BlockPattern: only its match, which the
// stand-in never finds.
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;

public class BlockPattern {
    /** The match that covers the position; the stand-in's patterns never match (its level holds no structures). */
    public BlockPatternMatch find(LevelReader level, BlockPos pos) { return null; }

    public static class BlockPatternMatch {
        public int getWidth() { return 0; }
        public int getHeight() { return 0; }
        public int getDepth() { return 0; }

        public BlockInWorld getBlock(int x, int y, int z) { return null; }
    }
}
