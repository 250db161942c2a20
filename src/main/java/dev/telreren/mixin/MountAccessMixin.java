/*
 * Refuses to let a player mount an animal when the player lacks ride permission at the animal's
 * position. It returns false from startRiding before any riding state changes.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
abstract class MountAccessMixin {
    @Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z", at = @At("HEAD"), cancellable = true)
    private void telreRen$ride(Entity mount, boolean force, boolean sendEvent, CallbackInfoReturnable<Boolean> cir) {
        // Forced mounts, non-player riders, non-animal mounts and non-server levels skip the
        // check; for example, a player boarding a boat is never tested here.
        if (!force && (Object) this instanceof ServerPlayer player && mount instanceof Animal && mount.level() instanceof ServerLevel level && !ClaimAccessApi.may(player, level, mount.blockPosition(), ClaimPermission.RIDE)) cir.setReturnValue(false);
    }
}
