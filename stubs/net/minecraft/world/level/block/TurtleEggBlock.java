// Stand-in for Minecraft's net.minecraft.world.level.block.TurtleEggBlock: the trample check better_claim hooks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class TurtleEggBlock extends Block {
    private boolean canDestroyEgg(ServerLevel level, BlockPos pos, Entity entity) { return true; }
}
