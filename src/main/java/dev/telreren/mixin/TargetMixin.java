/*
 * Stops a projectile hitting a target block from having any vanilla effect when
 * ClaimProtectionHooks.projectile rejects that projectile at the hit position. Cancelling at the
 * head skips the whole onProjectileHit body.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TargetBlock.class)
abstract class TargetMixin {
    @Inject(method = "onProjectileHit", at = @At("HEAD"), cancellable = true)
    private void telreRen$target(Level level, BlockState blockState, BlockHitResult hit,
            Projectile projectile, CallbackInfo callback) {
        // The final true is passed straight to the hook, and its meaning is set there.
        if (!ClaimProtectionHooks.projectile(projectile, level, hit.getBlockPos(), true)) {
            callback.cancel();
        }
    }
}
