// Stand-in for Minecraft's net.minecraft.world.level.block.DropperBlock: the dispense step that better_claim wraps.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public class DropperBlock extends DispenserBlock {
    /**
     * Empty here: nothing is dispensed, unlike Minecraft.
     */
    @Override
    protected void dispenseFrom(ServerLevel level, BlockState state, BlockPos pos) {}
}
