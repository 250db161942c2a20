/*
 * Adds a claim access check to three server-side menu packets: crafter slot toggles, menu button
 * clicks and recipe placement. Each wrapper casts the menu to ClaimMenuAccess and asks whether the
 * player may use it. On refusal it closes the container, resends the full state of the player's
 * inventory menu and skips the vanilla action.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.protection.ClaimMenuAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class MenuButtonAccessMixin {
    @Shadow public ServerPlayer player;

    @WrapOperation(method = "handleContainerSlotStateChanged", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/CrafterBlockEntity;setSlotState(IZ)V"))
    private void telreRen$authorizeCrafter(CrafterBlockEntity crafter, int slot, boolean enabled, Operation<Void> original) {
        // The check is made against the player's currently open menu, not the crafter argument,
        // and on refusal the crafter's slot state is left unchanged.
        if (!((ClaimMenuAccess) player.containerMenu).telreRen$mayUse(player)) {
            player.closeContainer();
            // Resending the full inventory state brings the client back in line after its action
            // was dropped.
            player.inventoryMenu.broadcastFullState();
            return;
        }
        original.call(crafter, slot, enabled);
    }

    @WrapOperation(method = "handleContainerButtonClick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;clickMenuButton(Lnet/minecraft/world/entity/player/Player;I)Z"))
    private boolean telreRen$authorizeButton(AbstractContainerMenu menu, Player player, int button, Operation<Boolean> original) {
        if (player instanceof ServerPlayer serverPlayer && !((ClaimMenuAccess) menu).telreRen$mayUse(serverPlayer)) {
            serverPlayer.closeContainer();
            serverPlayer.inventoryMenu.broadcastFullState();
            // Returning false reports the button click to the vanilla caller as not handled.
            return false;
        }
        return original.call(menu, player, button);
    }

    @WrapOperation(method = "handlePlaceRecipe", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/inventory/AbstractContainerMenu;stillValid(Lnet/minecraft/world/entity/player/Player;)Z"))
    private boolean telreRen$authorizeRecipe(AbstractContainerMenu menu, Player player, Operation<Boolean> original) {
        // The vanilla stillValid check runs first, so a menu that is already invalid returns false
        // without closing anything or consulting claims.
        if (!original.call(menu, player)) return false;
        if (player instanceof ServerPlayer serverPlayer && !((ClaimMenuAccess) menu).telreRen$mayUse(serverPlayer)) {
            serverPlayer.closeContainer();
            serverPlayer.inventoryMenu.broadcastFullState();
            return false;
        }
        return true;
    }
}
