package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.protection.ClaimPortalContext;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.BlockUtil;
import net.minecraft.world.level.portal.PortalForcer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps the exit portal a traveller's trip builds out of claims that the traveller may not change. */
@Mixin(PortalForcer.class)
abstract class PortalCreationMixin {
    @Shadow @Final private ServerLevel level;

    // A site whose frame would reach into such a claim is passed over, so the search goes on around it
    @WrapOperation(method = "createPortal", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/portal/PortalForcer;canHostFrame(Lnet/minecraft/core/BlockPos;"
                    + "Lnet/minecraft/core/BlockPos$MutableBlockPos;Lnet/minecraft/core/Direction;I)Z", ordinal = 0))
    private boolean telreRen$frame(PortalForcer forcer, BlockPos base, BlockPos.MutableBlockPos mutable,
                                   Direction direction, int offset, Operation<Boolean> original) {
        return original.call(forcer, base, mutable, direction, offset)
                && ClaimPortalContext.mayCreate(level, base, direction, false);
    }

    // Without a site the frame is built on a platform at the target: no portal if that changes such a claim
    @Inject(method = "createPortal", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/Direction;getClockWise()Lnet/minecraft/core/Direction;"), cancellable = true)
    private void telreRen$platform(BlockPos origin, Direction.Axis axis,
                                   CallbackInfoReturnable<Optional<BlockUtil.FoundRectangle>> cir,
                                   @Local(ordinal = 1) BlockPos base, @Local Direction direction) {
        if (!ClaimPortalContext.mayCreate(level, base, direction, true)) cir.setReturnValue(Optional.empty());
    }
}
