/*
 * Cancels an experience orb's touch handling before it runs when the toucher is a server player
 * who lacks XP pickup permission for the claim at the orb's block position.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ExperienceOrb.class)
abstract class XpPickupMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void telreRen$pickup(Player actor, CallbackInfo ci) {
        ExperienceOrb orb = (ExperienceOrb) (Object) this;
        // Only ServerPlayer touches are checked; any other Player falls through. Cancelling at the
        // head skips the whole original pickup body.
        if (actor instanceof ServerPlayer player && !ClaimAccessApi.may(player, player.level(),
                orb.blockPosition(), ClaimPermission.XP_PICKUP)) ci.cancel();
    }
}
