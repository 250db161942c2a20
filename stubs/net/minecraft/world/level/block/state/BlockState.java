// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: only the members better_claim calls.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block) { this(block, Map.of()); }

    private BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean hasBlockEntity() { return block instanceof EntityBlock; }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) { return block.getMenuProvider(this, level, pos); }

    /** The property's value; a property never set reads as its first possible value. */
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Object value = values.get(property);
        return value != null ? property.getValueClass().cast(value) : property.getPossibleValues().getFirst();
    }

    /**
     * Accepts any property and builds a new state object on each call; Minecraft's throws for a
     * property the block lacks and returns a shared cached state, so its states compare by
     * identity.
     */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, Map.copyOf(changed));
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return block.is(tag); }

    public MapColor getMapColor(Level level, BlockPos pos) { return block.mapColor(); }

    public FluidState getFluidState() { return block.fluidState(); }
}
