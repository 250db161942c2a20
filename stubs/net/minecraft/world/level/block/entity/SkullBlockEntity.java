// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SkullBlockEntity: a placed head or skull.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SkullBlockEntity extends BlockEntity {
    public SkullBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
