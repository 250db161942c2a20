// Stand-in for Minecraft's net.minecraft.world.level.block.CampfireBlock: whether it can be lit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block implements EntityBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** An unlit one can be lit. */
    public static boolean canLight(BlockState state) { return state.getBlock() instanceof CampfireBlock && !state.getValue(LIT); }
}
