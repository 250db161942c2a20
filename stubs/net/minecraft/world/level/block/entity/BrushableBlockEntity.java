// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BrushableBlockEntity: the brush step better_claim hooks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BrushableBlockEntity extends BlockEntity {
    public BrushableBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    /**
     * Always false and changes nothing; Minecraft's advances brushing and reveals loot.
     */
    public boolean brush(long gameTime, ServerLevel level, LivingEntity user, Direction direction, ItemStack brush) { return false; }
}
