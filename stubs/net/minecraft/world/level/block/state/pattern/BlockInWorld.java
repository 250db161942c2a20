// Stand-in for Minecraft's net.minecraft.world.level.block.state.pattern.BlockInWorld: a block of a pattern match
// (the stand-in's patterns never match, so there is none).
package net.minecraft.world.level.block.state.pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlockInWorld {
    public BlockPos getPos() { return null; }

    public BlockState getState() { return null; }
}
