// Stand-in for Minecraft's net.minecraft.world.level.block.CandleCakeBlock: whether it can be lit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CandleCakeBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** An unlit one can be lit. */
    public static boolean canLight(BlockState state) { return state.getBlock() instanceof CandleCakeBlock && !state.getValue(LIT); }
}
