// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: moves the resolved row one block.
package net.minecraft.world.level.block.piston;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class PistonBaseBlock extends Block {
    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, direction, extending);
        if (!resolver.resolve()) return false;
        Direction step = extending ? direction : direction.getOpposite();
        for (BlockPos destroyed : resolver.getToDestroy()) level.setBlockAndUpdate(destroyed, Blocks.AIR.defaultBlockState());
        List<BlockPos> pushed = resolver.getToPush();
        // Blocks move at once, without moving-piston blocks, head or block-entity data; Minecraft
        // animates the move and drops destroyed blocks.
        for (int i = pushed.size() - 1; i >= 0; i--) {
            BlockState state = level.getBlockState(pushed.get(i));
            level.setBlockAndUpdate(pushed.get(i), Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(pushed.get(i).relative(step), state);
        }
        return true;
    }
}
