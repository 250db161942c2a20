/*
 * Lets claim rules veto damage to item frames, block-attached entities, armor stands, vehicles and
 * end crystals. One injection is woven into each listed class's hurtServer method. It asks
 * ClaimProtection.mayDamageSpecialEntity about this entity and the damage source, and a denial
 * returns false before any vanilla damage handling runs.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimProtection;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.BlockAttachedEntity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.vehicle.VehicleEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({
    ItemFrame.class,
    BlockAttachedEntity.class,
    ArmorStand.class,
    VehicleEntity.class,
    EndCrystal.class
})
abstract class SpecialEntityDamageMixin {
    @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
    private void telreRen$damage(ServerLevel level, DamageSource source, float damage, CallbackInfoReturnable<Boolean> callback) {
        // The cast through Object is needed because the mixin class is not an Entity at compile
        // time, while at runtime this is the target entity.
        if (!ClaimProtection.mayDamageSpecialEntity((Entity) (Object) this, source)) {
            callback.setReturnValue(false);
        }
    }
}
