// Stand-in for Minecraft's net.minecraft.world.level.block.CarvedPumpkinBlock: the golem check better_claim hooks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

public class CarvedPumpkinBlock extends Block {
    private final BlockPattern golemFull = new BlockPattern();

    // A golem forms when the pumpkin completes its pattern (the stand-in spawns none).
    private void trySpawnGolem(Level level, BlockPos pos) { golemFull.find(level, pos); }
}
