// Stand-in for Minecraft's net.minecraft.world.level.block.HopperBlock: its facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class HopperBlock extends Block implements EntityBlock {
    /**
     * Includes UP, which Minecraft's hopper facing excludes.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
}
