/*
 * Stops an ender pearl's hit handling when its server-player owner lacks ender-pearl rights at the
 * spot they stand on, or lacks ender-pearl or ENTER rights at the pearl's landing block.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrownEnderpearl.class)
abstract class EnderPearlAccessMixin {
    @Inject(method = "onHit", at = @At("HEAD"), cancellable = true)
    private void telreRen$teleport(HitResult result, CallbackInfo ci) {
        ThrownEnderpearl pearl = (ThrownEnderpearl) (Object) this;
        if (pearl.level() instanceof ServerLevel level
                && pearl.getOwner() instanceof ServerPlayer player) {
            // The position from the previous tick is used as the landing block. For example, an
            // old position of (4.7, 65.2, -0.3) gives block (4, 65, -1).
            BlockPos target = BlockPos.containing(pearl.oldPosition());
            if (!ClaimAccessApi.may(player, player.level(), player.blockPosition(), ClaimPermission.ENDER_PEARLS)
                    || !ClaimAccessApi.may(player, level, target, ClaimPermission.ENDER_PEARLS)
                    || !ClaimAccessApi.may(player, level, target, ClaimPermission.ENTER)) {
                // Discarding the pearl as well as cancelling means no teleport happens and the
                // pearl does not stay in the world to hit again.
                pearl.discard();
                ci.cancel();
            }
        }
    }
}
