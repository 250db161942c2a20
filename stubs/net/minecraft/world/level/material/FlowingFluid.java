// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: the spread step better_claim hooks.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid {
    // The fluid takes the position; the stand-in has no fluid blocks, so the block there is only washed away.
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {
        if (level instanceof Level actual) actual.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }
}
