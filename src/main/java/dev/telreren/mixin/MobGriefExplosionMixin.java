/*
 * Brackets each server-level explosion call with enter and exit calls on the mob-griefing context,
 * so the context is marked as inside an explosion for the duration.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimMobGriefContext;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
abstract class MobGriefExplosionMixin {
    @Inject(method = "explode", at = @At("HEAD"))
    private void telreRen$beginExplosion(CallbackInfo ci) {
        ClaimMobGriefContext.enterExplosion();
    }

    @Inject(method = "explode", at = @At("RETURN"))
    private void telreRen$endExplosion(CallbackInfo ci) {
        // A RETURN injection runs only on a normal return, so the exit is skipped if explode
        // throws.
        ClaimMobGriefContext.exitExplosion();
    }
}
