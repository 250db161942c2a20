/*
 * Stops a thrown potion from putting out fire at a block when the claim check denies the
 * projectile tool access there, by cancelling douseFire before it runs.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.projectile.throwableitemprojectile.AbstractThrownPotion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractThrownPotion.class)
abstract class PotionBlockAccessMixin {
    @Inject(method = "douseFire", at = @At("HEAD"), cancellable = true)
    private void telreRen$douse(BlockPos position, CallbackInfo ci) {
        var self = (AbstractThrownPotion) (Object) this;
        // The check receives the potion itself as the projectile, along with its level.
        if (!ClaimProtectionHooks.projectileBlockAccess(self, self.level(), position,
                ClaimPermission.TOOLS)) {
            ci.cancel();
        }
    }
}
