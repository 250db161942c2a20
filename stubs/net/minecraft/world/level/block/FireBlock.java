// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock: the spread steps better_claim hooks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    // A neighbour may burn away (here it always does).
    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age) {
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    // How likely fire spreads into the position.
    private int getIgniteOdds(LevelReader level, BlockPos pos) { return getIgniteOdds(level.getBlockState(pos)); }

    // The stand-in's blocks all burn alike.
    private int getIgniteOdds(BlockState state) { return state.isAir() ? 0 : 5; }
}
