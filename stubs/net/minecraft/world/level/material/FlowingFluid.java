// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: better_claim only hooks its spread step
// (the stand-in's fluids do not flow).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public abstract class FlowingFluid {
    protected void spreadTo(LevelAccessor level, BlockPos pos, BlockState state, Direction direction, FluidState fluid) {}
}
