/*
 * Applies claim border rules to dispensers and droppers before they fire. The activation then runs
 * inside a growth context tied to the dispenser's position.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimGrowthContext;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/** Skips dispenser and dropper activations that would cross a claim border. */
@Mixin({DispenserBlock.class, DropperBlock.class})
abstract class DispenserMixin {
    @WrapMethod(method = "dispenseFrom")
    private void telreRen$dispense(ServerLevel level, BlockState state, BlockPos dispenser,
                                      Operation<Void> original) {
        BlockPos target = dispenser.relative(state.getValue(DispenserBlock.FACING));
        // Droppers use the container check and dispensers the plain border check. Both use the
        // dispenser-crossing rule and test the block against the block it faces.
        boolean allowed = (Object) this instanceof DropperBlock
                ? ClaimProtectionHooks.containerBorder(level, dispenser, target, ClaimRule.DISPENSER_CROSSING)
                : ClaimProtectionHooks.border(level, dispenser, target, ClaimRule.DISPENSER_CROSSING);
        if (!allowed) return;
        // The previous source is put back in finally, so nested or failing activations leave the
        // context as they found it.
        ClaimGrowthContext.Source previous = ClaimGrowthContext.enterDispenser(level, dispenser);
        try {
            original.call(level, state, dispenser);
        } finally {
            ClaimGrowthContext.exit(previous);
        }
    }
}
