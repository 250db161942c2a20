/*
 * Wraps the inventory-change trigger so the changed stack sits in a per-thread slot while the
 * original trigger runs, readable through telreRen$changedStack, and restores the previous slot
 * value afterwards.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionContext;

import net.minecraft.advancements.triggers.InventoryChangeTrigger;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(InventoryChangeTrigger.class)
abstract class InventoryCriterionContextMixin implements InventoryCriterionContext {
    @Unique
    private final ThreadLocal<ItemStack> telreRen$changed = new ThreadLocal<>();

    @Override
    public ItemStack telreRen$changedStack() {
        // Null outside a wrapped call, or when the optimization option is off.
        return telreRen$changed.get();
    }

    @WrapMethod(method = "trigger(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/item/ItemStack;)V")
    private void telreRen$context(ServerPlayer player, Inventory inventory, ItemStack changedStack,
            Operation<Void> original) {
        // Saved so a nested trigger call on this thread hands the outer call's stack back when it
        // returns.
        ItemStack previous = telreRen$changed.get();
        if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
            telreRen$changed.set(changedStack);
        } else {
            telreRen$changed.remove();
        }
        try {
            original.call(player, inventory, changedStack);
        } finally {
            // An outer value of null means there was no outer context, so the slot is removed
            // rather than set to null.
            if (previous == null) {
                telreRen$changed.remove();
            } else {
                telreRen$changed.set(previous);
            }
        }
    }
}
