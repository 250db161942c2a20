/*
 * Keeps burning projectiles from setting off TNT where claim rules forbid breaking. Only
 * projectiles that are on fire are checked. Each one is checked with
 * ClaimProtectionHooks.projectileBlockAccess for BREAK permission at the hit block, and a denial
 * cancels vanilla onProjectileHit.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TntBlock.class)
abstract class TntProjectileAccessMixin {
    @Inject(method = "onProjectileHit", at = @At("HEAD"), cancellable = true)
    private void telreRen$prime(Level level, BlockState blockState, BlockHitResult hit,
            Projectile projectile, CallbackInfo callback) {
        // A projectile that is not on fire skips the permission lookup entirely and reaches
        // vanilla as usual.
        if (projectile.isOnFire()
                && !ClaimProtectionHooks.projectileBlockAccess(projectile, level,
                        hit.getBlockPos(), ClaimPermission.BREAK)) {
            callback.cancel();
        }
    }
}
