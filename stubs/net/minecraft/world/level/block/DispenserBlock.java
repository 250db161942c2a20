// Stand-in for Minecraft's net.minecraft.world.level.block.DispenserBlock: its facing and the dispense step that better_claim wraps.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DispenserBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);

    protected void dispenseFrom(ServerLevel level, BlockState state, BlockPos pos) {}
}
