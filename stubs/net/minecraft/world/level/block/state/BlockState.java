// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only the members better_claim calls.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) { this.block = block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.is(tag); }

    public MapColor getMapColor(Level level, BlockPos pos) { return block.mapColor(); }

    public FluidState getFluidState() { return block.fluidState(); }
}
