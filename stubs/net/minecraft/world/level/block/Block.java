// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its map colour, tags and fluid.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public class Block {
    final MapColor color;
    final Set<TagKey<Block>> tags;
    final FluidState fluid;
    private final BlockState state = new BlockState(this);

    public Block(MapColor color, Set<TagKey<Block>> tags, FluidState fluid) {
        this.color = color;
        this.tags = tags;
        this.fluid = fluid;
    }

    public BlockState defaultBlockState() { return state; }

    public MapColor mapColor() { return color; }

    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }

    public FluidState fluidState() { return fluid; }
}
