// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: the row of blocks a piston moves
// (up to 12, no sticky blocks; nothing is destroyed).
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonStructureResolver {
    private final Level level;
    private final BlockPos start;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.start = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        // Every non-air block counts as movable; Minecraft refuses immovable blocks such as
        // obsidian and checks the build height.
        for (BlockPos pos = start; !level.getBlockState(pos).isAir(); pos = pos.relative(pushDirection)) {
            if (toPush.size() == 12) return false;
            toPush.add(pos);
        }
        return true;
    }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }
}
