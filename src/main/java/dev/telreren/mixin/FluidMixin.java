/*
 * Stops a fluid from flowing across a claim border when the FLUID_CROSSING rule refuses it.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FlowingFluid.class)
abstract class FluidMixin {
    @Inject(method = "spreadTo", at = @At("HEAD"), cancellable = true)
    private void telreRen$flow(LevelAccessor level, BlockPos pos, BlockState state, Direction direction,
            FluidState fluid, CallbackInfo ci) {
        // The source cell is the target stepped back against the flow direction. Flowing EAST into
        // (10, 64, 5) gives source (9, 64, 5), and the border check compares those two positions.
        if (level instanceof Level actual
                && !ClaimProtectionHooks.border(actual, pos.relative(direction.getOpposite()), pos,
                        ClaimRule.FLUID_CROSSING)) {
            ci.cancel();
        }
    }
}
