// Stand-in for Minecraft's net.minecraft.world.level.block.BedBlock: its properties.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends AbstractBedBlock {
    /**
     * Allows all six directions; Minecraft's bed facing allows only horizontal ones.
     */
    public static final EnumProperty<Direction> FACING = EnumProperty.create("facing", Direction.class);
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);
}
