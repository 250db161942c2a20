/*
 * Blocks mobs from picking up an item entity when the item's position forbids mob item pickup by
 * claim rule.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.animal.fox.Fox;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The listed subclasses are targeted alongside the base mob class so the injection lands in each
 * class's own pickUpItem method.
 */
@Mixin({Mob.class, Villager.class, Piglin.class, Fox.class, Allay.class})
abstract class MobPickupMixin {
    @Inject(method = "pickUpItem", at = @At("HEAD"), cancellable = true)
    private void telreRen$pickup(ServerLevel level, ItemEntity item, CallbackInfo ci) {
        // The item's position decides, not the mob's, so a mob standing outside a claim is still
        // blocked from taking items inside it.
        if (!ClaimProtectionHooks.rule(level, item.blockPosition(), ClaimRule.MOB_ITEM_PICKUP)) ci.cancel();
    }
}
