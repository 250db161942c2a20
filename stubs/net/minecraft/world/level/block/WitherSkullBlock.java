// Stand-in for Minecraft's net.minecraft.world.level.block.WitherSkullBlock: the wither check better_claim hooks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

public class WitherSkullBlock extends Block {
    private static final BlockPattern WITHER_FULL = new BlockPattern();

    // The wither forms when the skull completes its pattern (the stand-in spawns none).
    public static void checkSpawn(Level level, BlockPos pos, SkullBlockEntity skull) { WITHER_FULL.find(level, pos); }
}
