// Stand-in for Minecraft's net.minecraft.world.level.portal.PortalForcer: builds nether portals (here: only reports one).
package net.minecraft.world.level.portal;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;

public class PortalForcer {
    private final ServerLevel level;

    public PortalForcer(ServerLevel level) { this.level = level; }

    /**
     * Minecraft looks around the position for a site that can hold the frame, and without one builds the frame on
     * a platform in front of it; the stand-in tries the position only and builds no blocks.
     */
    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos pos, Direction.Axis axis) {
        Direction direction = axis == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos closest = null;
        // canHostFrame is always true, so the position itself is always used.
        if (canHostFrame(pos, new BlockPos.MutableBlockPos(), direction, 0)) closest = pos.immutable();
        if (closest == null) {
            // The platform: two blocks along the direction, from one side to the other
            closest = pos.relative(direction.getOpposite());
            Direction side = direction.getClockWise();
        }
        return Optional.of(new BlockUtil.FoundRectangle(closest.immutable()));
    }

    // The stand-in has no terrain: every site can hold a frame.
    private boolean canHostFrame(BlockPos origin, BlockPos.MutableBlockPos mutable, Direction direction, int offset) { return true; }
}
