// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: the slot toggle better_claim hooks
// (slot states are not kept).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlockEntity extends BlockEntity {
    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public void setSlotState(int slot, boolean enabled) {}
}
