/*
 * Checks claim rules again when a player leaves the End after the credits, once vanilla has picked
 * the respawn target. If portal use at either end, or entry at the destination, is refused, the
 * computed transition is swapped for one that keeps the player where they are.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents the post-credits return path from bypassing portal and destination access checks. */
@Mixin(ServerPlayer.class)
abstract class EndCreditsAccessMixin {
    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("RETURN"), cancellable = true)
    private void telreRen$returnFromCredits(
            boolean consumeFuelFromSpawnBlock,
            TeleportTransition.PostTeleportTransition postTransition,
            CallbackInfoReturnable<TeleportTransition> callback) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // Only a no-fuel respawn of a player still in the End and marked as changing dimension
        // counts as the credits return. Every other respawn keeps the vanilla result.
        if (consumeFuelFromSpawnBlock || player.level().dimension() != Level.END
                || player.getRemovalReason() != Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }
        TeleportTransition destination = callback.getReturnValue();
        BlockPos destinationPos = BlockPos.containing(destination.position());
        // All three checks must pass: portal use at the current block, portal use at the
        // destination block, and ENTER access there.
        boolean allowed = ClaimProtectionHooks.portal(player, player.level(), player.blockPosition())
                && ClaimProtectionHooks.portal(player, destination.newLevel(), destinationPos)
                && ClaimProtectionHooks.access(
                        player,
                        destination.newLevel(),
                        destinationPos,
                        ClaimPermission.ENTER
                );
        if (!allowed) {
            // Keeps the same level and position with zero velocity and unchanged rotation, and
            // keeps the caller's post-teleport action.
            callback.setReturnValue(new TeleportTransition(
                    player.level(),
                    player.position(),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    postTransition
            ));
        }
    }
}
