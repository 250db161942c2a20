// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the entry and destination better_claim checks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class EndPortalBlock extends Block {
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effectApplier,
            boolean intersects) {}

    /** Into the end at its spawn platform, or out of it to the overworld's origin. */
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toEnd = level.dimension() != Level.END;
        ServerLevel target = level.getServer().getLevel(toEnd ? Level.END : Level.OVERWORLD);
        if (target == null) return null;
        Vec3 position = toEnd ? Vec3.atCenterOf(ServerLevel.END_SPAWN_POINT) : new Vec3(0.5, 64, 0.5);
        return new TeleportTransition(target, position, Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
    }
}
