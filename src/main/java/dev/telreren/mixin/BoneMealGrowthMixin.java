/*
 * Wraps bone meal use by a server player so that ClaimGrowthContext knows who is growing plants
 * and with which hand. growCrop and growWaterPlant consult mayGrow at their start and return false
 * when denied, leaving the block untouched. Uses without a server player pass straight through and
 * never enter the context.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.protection.ClaimGrowthContext;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BoneMealItem.class)
abstract class BoneMealGrowthMixin {
    @WrapMethod(method = "useOn")
    private InteractionResult telreRen$growth(
        UseOnContext context,
        Operation<InteractionResult> original
    ) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return original.call(context);
        }
        // enter returns the previous source, and exit in finally restores it, so nested or
        // throwing uses do not leave a stale source behind.
        ClaimGrowthContext.Source previous = ClaimGrowthContext.enter(player, context.getHand());
        try {
            return original.call(context);
        } finally {
            ClaimGrowthContext.exit(previous);
        }
    }

    @Inject(method = "growCrop", at = @At("HEAD"), cancellable = true)
    private static void telreRen$crop(
        ItemStack stack,
        Level level,
        BlockPos pos,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Setting the return value cancels the method, so no crop growth happens and the caller
        // sees a failure.
        if (!ClaimGrowthContext.mayGrow(level, pos)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "growWaterPlant", at = @At("HEAD"), cancellable = true)
    private static void telreRen$water(
        ItemStack stack,
        Level level,
        BlockPos pos,
        Direction direction,
        CallbackInfoReturnable<Boolean> callback
    ) {
        // Same denial for underwater growth, such as seagrass or coral fans.
        if (!ClaimGrowthContext.mayGrow(level, pos)) {
            callback.setReturnValue(false);
        }
    }
}
