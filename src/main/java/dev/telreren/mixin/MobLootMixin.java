/*
 * Cancels a living entity's death loot drop when the mob-loot claim rule is not allowed at the
 * entity's block position.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class MobLootMixin {
    @Inject(method = "dropAllDeathLoot", at = @At("HEAD"), cancellable = true)
    private void telreRen$loot(ServerLevel level, DamageSource source, CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Players are excluded, so their drops are never affected. The check uses the dying
        // entity's position, not the killer's.
        if (!(entity instanceof Player) && !ClaimProtectionHooks.rule(level, entity.blockPosition(), ClaimRule.MOB_LOOT)) ci.cancel();
    }
}
