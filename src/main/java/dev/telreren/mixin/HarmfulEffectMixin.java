package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.protection.ClaimCombatProtection;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Harmful effects from players, their projectiles and clouds follow the PvP and damage rules of claims. */
@Mixin(LivingEntity.class)
abstract class HarmfulEffectMixin {
    @WrapMethod(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z")
    private boolean telreRen$effect(MobEffectInstance effect, Entity source, Operation<Boolean> original) {
        LivingEntity target = (LivingEntity) (Object) this;
        // Effects without a source (beacons, food, drunk potions) are nobody's attack
        if (source == null) return original.call(effect, source);
        if (!ClaimCombatProtection.mayApplyEffect(source, target, effect.getEffect().value())) return false;
        boolean applied = original.call(effect, source);
        ClaimCombatProtection.effectApplied(source, target, effect, applied);
        return applied;
    }
}
