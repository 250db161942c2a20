/*
 * Applies claim rules to nether portal travel at three points. While portal creation at the
 * destination runs, the travelling entity is recorded in ClaimPortalContext. The destination
 * lookup is checked at its start against the source portal position, and again at its end against
 * the computed target. A null result from the lookup means the entity gets no transition.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimPortalContext;
import dev.telreren.protection.ClaimProtectionHooks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NetherPortalBlock.class)
abstract class PortalMixin {
    @WrapOperation(method = "getExitPortal", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/portal/PortalForcer;"
                    + "createPortal(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/Direction$Axis;)"
                    + "Ljava/util/Optional;"))
    private Optional<BlockUtil.FoundRectangle> telreRen$creation(
            PortalForcer forcer, BlockPos center, Direction.Axis axis,
            Operation<Optional<BlockUtil.FoundRectangle>> original,
            @Local(argsOnly = true) Entity entity) {
        // enter returns the previously recorded entity. The finally block restores it even if
        // createPortal throws, so nested or failing calls leave the context as it was.
        Entity previous = ClaimPortalContext.enter(entity);
        try {
            return original.call(forcer, center, axis);
        } finally {
            ClaimPortalContext.exit(previous);
        }
    }

    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void telreRen$enter(ServerLevel level, Entity entity, BlockPos pos,
                                   CallbackInfoReturnable<TeleportTransition> cir) {
        // This check uses the portal block's own level and position, and denying here skips the
        // destination search entirely.
        if (!ClaimProtectionHooks.portal(entity, level, pos)) cir.setReturnValue(null);
    }

    @Inject(method = "getPortalDestination", at = @At("RETURN"), cancellable = true)
    private void telreRen$exit(ServerLevel level, Entity entity, BlockPos pos,
                                  CallbackInfoReturnable<TeleportTransition> cir) {
        var target = cir.getReturnValue();
        // A null result means either vanilla found no destination or the head check already
        // refused it.
        if (target == null) return;
        // The target's exact position is rounded to its containing block. At that block the entity
        // must pass both the portal check and the ENTER permission in the destination level.
        if (!ClaimProtectionHooks.portal(entity, target.newLevel(),
                        BlockPos.containing(target.position()))
                || !ClaimProtectionHooks.access(entity, target.newLevel(),
                BlockPos.containing(target.position()), ClaimPermission.ENTER)) {
            cir.setReturnValue(null);
        }
    }
}
