/*
 * Blocks fire from burning out blocks, and stops it from spreading into positions where the claim
 * FIRE_SPREAD rule is refused.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FireBlock.class)
abstract class FireMixin {
    @Inject(method = "checkBurnOut", at = @At("HEAD"), cancellable = true)
    private void telreRen$burn(Level level, BlockPos pos, int chance, RandomSource random, int face,
            CallbackInfo ci) {
        // Cancelling at the start leaves the block at this position untouched by the burn check.
        if (!ClaimProtectionHooks.rule(level, pos, ClaimRule.FIRE_SPREAD)) {
            ci.cancel();
        }
    }

    @Inject(method = "getIgniteOdds(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;)I", at = @At("HEAD"), cancellable = true)
    private void telreRen$spread(LevelReader level, BlockPos pos,
            CallbackInfoReturnable<Integer> cir) {
        // Readers that are not a full Level are passed through unchecked. Otherwise zero ignite
        // odds stop fire from spreading into this position.
        if (level instanceof Level actual && !ClaimProtectionHooks.rule(actual, pos, ClaimRule.FIRE_SPREAD)) {
            cir.setReturnValue(0);
        }
    }
}
