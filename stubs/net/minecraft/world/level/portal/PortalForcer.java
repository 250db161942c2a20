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

    public Optional<BlockUtil.FoundRectangle> createPortal(BlockPos pos, Direction.Axis axis) {
        return Optional.of(new BlockUtil.FoundRectangle(pos.immutable(), 2, 3));
    }
}
