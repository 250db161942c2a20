// Stand-in for Minecraft's net.minecraft.world.level.block.FireBlock: the spread steps better_claim hooks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public class FireBlock extends Block {
    // A neighbour may burn away.
    private void checkBurnOut(Level level, BlockPos pos, int chance, RandomSource random, int age) {}

    // How likely fire spreads into the position.
    private int getIgniteOdds(LevelReader level, BlockPos pos) { return getIgniteOdds(level.getBlockState(pos)); }

    private int getIgniteOdds(BlockState state) { return 0; }
}
