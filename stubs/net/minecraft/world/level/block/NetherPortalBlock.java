// Stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock: the destination better_claim checks.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class NetherPortalBlock extends Block {
    /** Between the overworld and the nether, at an eighth or eight times the coordinates. */
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toNether = level.dimension() != Level.NETHER;
        ServerLevel target = level.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        if (target == null) return null;
        BlockPos exit = toNether ? new BlockPos(pos.getX() >> 3, pos.getY(), pos.getZ() >> 3)
                : new BlockPos(pos.getX() << 3, pos.getY(), pos.getZ() << 3);
        return getExitPortal(target, entity, pos, exit, toNether);
    }

    private TeleportTransition getExitPortal(ServerLevel level, Entity entity, BlockPos pos, BlockPos exitPos, boolean toNether) {
        // Always builds a new portal at the exit; Minecraft first searches for an existing one
        // nearby and keeps the exit inside the world border.
        Optional<BlockUtil.FoundRectangle> portal = level.getPortalForcer().createPortal(exitPos, Direction.Axis.X);
        return portal.map(found -> new TeleportTransition(level, Vec3.atCenterOf(found.minCorner()), Vec3.ZERO,
                entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING)).orElse(null);
    }
}
