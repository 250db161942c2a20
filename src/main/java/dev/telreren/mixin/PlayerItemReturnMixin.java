/*
 * Cancels a server player's item drop before vanilla code runs when the claim rules at the
 * player's block position deny ITEM_DROP. In that case the stack is handed to the claim manager's
 * safety component instead of being thrown into the world.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
abstract class PlayerItemReturnMixin {
    @Inject(method = "drop(Lnet/minecraft/world/item/ItemStack;ZLnet/minecraft/util/Prediction;)Lnet/minecraft/world/entity/item/ItemEntity;",
            at = @At("HEAD"), cancellable = true)
    private void telreRen$returnForbiddenDrop(ItemStack stack, boolean randomly,
                                                 Prediction precalculatedMotion,
                                                 CallbackInfoReturnable<ItemEntity> cir) {
        // Dead players and empty stacks drop normally, so only a live player's real drop is
        // checked.
        if (!((Object) this instanceof ServerPlayer player) || !player.isAlive() || stack.isEmpty()) return;
        if (ClaimProtectionHooks.access(player, player.level(), player.blockPosition(),
                ClaimPermission.ITEM_DROP)) return;
        // The stack goes back to the player rather than being lost, since the drop below never
        // spawns it.
        ClaimManager.get(player.level().getServer()).safety().returnItems(player, stack);
        // Setting a return value at HEAD cancels the rest of drop, so no item entity is created
        // and callers receive null.
        cir.setReturnValue(null);
    }
}
