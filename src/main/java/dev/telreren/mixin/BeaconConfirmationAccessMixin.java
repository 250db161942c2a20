/*
 * Wraps the beacon menu's updateEffects call in the server's beacon packet handler, so a player
 * whom the menu's claim access check rejects cannot confirm effects. On rejection the menu is
 * closed, the inventory is resynced and true is returned without calling the original, so the
 * beacon's effects stay unchanged.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.protection.ClaimMenuAccess;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.inventory.BeaconMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class BeaconConfirmationAccessMixin {

    @WrapOperation(
        method = "handleSetBeaconPacket",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/inventory/BeaconMenu;updateEffects"
                + "(Ljava/util/Optional;Ljava/util/Optional;)Z"
        )
    )
    private boolean telreRen$authorizeConfirmation(
        BeaconMenu menu,
        Optional<Holder<MobEffect>> primary,
        Optional<Holder<MobEffect>> secondary,
        Operation<Boolean> original
    ) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).player;
        // The access check comes from the ClaimMenuAccess state attached to the menu, not from the
        // player's current position.
        if (!((ClaimMenuAccess) menu).telreRen$mayUse(player)) {
            player.closeContainer();
            // Resending the full inventory state discards any payment change the client had
            // already predicted.
            player.inventoryMenu.broadcastFullState();
            return true;
        }
        return original.call(menu, primary, secondary);
    }
}
