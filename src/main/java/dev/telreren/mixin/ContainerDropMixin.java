/*
 * Ties container menus to claim permissions and keeps items from landing on the ground where the
 * player lacks ITEM_DROP at their own position. The track methods record either a block location
 * or an entity. mayUse checks that target on every click and closes the menu when access is lost.
 * When a menu closes, when a crafting grid is cleared, when a click throws an item, or when
 * swapped items no longer fit, the stacks go to the claim manager's returnItems instead of being
 * dropped.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimMenuAccess;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class ContainerDropMixin implements ClaimMenuAccess {
    /**
     * Level of the tracked block container; null when the menu tracks an entity or nothing, which
     * mayUse treats as unrestricted.
     */
    @Unique private ServerLevel telreRen$level;
    @Unique private BlockPos telreRen$pos;
    @Unique private ClaimPermission telreRen$permission;
    /**
     * Tracked entity container; when set, it takes priority over any block fields in mayUse.
     */
    @Unique private Entity telreRen$entity;

    @Override
    public void telreRen$track(ServerLevel level, BlockPos pos, ClaimPermission permission) {
        telreRen$level = level;
        // Stored immutable so that a reused mutable position passed in cannot move the tracked
        // block.
        telreRen$pos = pos.immutable();
        telreRen$permission = permission;
        // Each track call clears the other kind, so a menu tracks either a block or an entity,
        // never both.
        telreRen$entity = null;
    }

    @Override
    public void telreRen$track(Entity entity, ClaimPermission permission) {
        telreRen$entity = entity;
        telreRen$permission = permission;
        telreRen$level = null;
        telreRen$pos = null;
    }

    @Override
    public boolean telreRen$mayUse(ServerPlayer player) {
        if (telreRen$entity != null) {
            return ClaimMenuAccess.entityAccess(player, telreRen$entity, telreRen$permission);
        }
        // Since && binds tighter than ||, untracked menus pass, and otherwise the player must be
        // in the tracked level and pass containerAccess.
        return telreRen$level == null || player.level() == telreRen$level
                && ClaimProtectionHooks.containerAccess(player, telreRen$level, telreRen$pos,
                telreRen$permission);
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void telreRen$returnCursor(Player player, CallbackInfo callback) {
        // Only living server players without ITEM_DROP at their own position are handled; everyone
        // else falls through to vanilla removal.
        if (!(player instanceof ServerPlayer serverPlayer) || !player.isAlive()
                || ClaimProtectionHooks.access(player, player.level(), player.blockPosition(), ClaimPermission.ITEM_DROP)) return;
        AbstractContainerMenu menu = (AbstractContainerMenu) (Object) this;
        ClaimManager.get(serverPlayer.level().getServer()).safety().returnItems(serverPlayer, menu.getCarried());
        // Emptying the cursor leaves vanilla removal nothing to drop.
        menu.setCarried(ItemStack.EMPTY);
    }

    @Inject(method = "clearContainer", at = @At("HEAD"), cancellable = true)
    private void telreRen$returnCrafting(Player player, Container container, CallbackInfo callback) {
        if (!(player instanceof ServerPlayer serverPlayer) || !player.isAlive()
                || ClaimProtectionHooks.access(player, player.level(), player.blockPosition(), ClaimPermission.ITEM_DROP)) return;
        // Each slot's stack goes to returnItems and the slot is then emptied; vanilla clearing is
        // cancelled after the loop.
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ClaimManager.get(serverPlayer.level().getServer()).safety().returnItems(serverPlayer, container.getItem(slot));
            container.removeItemNoUpdate(slot);
        }
        callback.cancel();
    }

    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void telreRen$drop(int slot, int button, ContainerInput input, Player player, CallbackInfo callback) {
        if (player instanceof ServerPlayer serverPlayer && !telreRen$mayUse(serverPlayer)) {
            // A menu that fails its claim check is closed only if it is still the player's open
            // one; the inventory resync then undoes the client's predicted change.
            if (serverPlayer.containerMenu == (Object) this) serverPlayer.closeContainer();
            serverPlayer.inventoryMenu.broadcastFullState();
            callback.cancel();
            return;
        }
        // THROW, or PICKUP on slot -999 (a click outside the window), counts as throwing.
        boolean throwing = input == ContainerInput.THROW || slot == -999 && input == ContainerInput.PICKUP;
        if (throwing && !ClaimProtectionHooks.access(player, player.level(), player.blockPosition(), ClaimPermission.ITEM_DROP)) {
            ((AbstractContainerMenu) (Object) this).broadcastFullState();
            callback.cancel();
        }
    }

    @WrapOperation(method = "doClick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/player/Inventory;add(Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean telreRen$keepSwapOverflow(Inventory inventory, ItemStack stack, Operation<Boolean> original,
                                                  @Local(argsOnly = true) Player player) {
        boolean added = original.call(inventory, stack);
        // Stacks that fit, non-server players and players allowed to drop here all get the vanilla
        // result unchanged.
        if (added || !(player instanceof ServerPlayer serverPlayer)
                || ClaimProtectionHooks.access(player, player.level(), player.blockPosition(), ClaimPermission.ITEM_DROP)) return added;
        ClaimManager.get(serverPlayer.level().getServer()).safety().returnItems(serverPlayer, stack);
        // The leftover stack goes to returnItems and true is reported, so the caller treats it as
        // placed.
        return true;
    }
}
