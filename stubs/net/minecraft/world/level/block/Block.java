// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block kind with its map colour, tags and fluid.
package net.minecraft.world.level.block;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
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

    protected Block() { this(MapColor.NONE, Set.of(), FluidState.EMPTY); }

    public BlockState defaultBlockState() { return state; }

    /** A block entity that is a menu provider opens its menu. */
    public MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // Minecraft's base block gives null here; only entity blocks return a menu-providing block
        // entity, while this stub does for every block.
        return level.getBlockEntity(pos) instanceof MenuProvider provider ? provider : null;
    }

    public MapColor mapColor() { return color; }

    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }

    public FluidState fluidState() { return fluid; }
}
