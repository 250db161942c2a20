/*
 * Runs at the start of BeaconMenu.removed on the server. When a living player closes a beacon
 * while lacking item-drop permission at their position, the payment slot's item goes to the claim
 * safety service's returnItems and the slot is emptied. The rest of removed therefore finds
 * nothing left in the slot to drop.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BeaconMenu.class)
abstract class BeaconPaymentReturnMixin {

    @Inject(method = "removed", at = @At("HEAD"))
    private void telreRen$returnPayment(
        Player player,
        CallbackInfo callback
    ) {
        // Non-server players, dead players and players allowed to drop items here all keep the
        // normal handling.
        if (!(player instanceof ServerPlayer serverPlayer)
            || !player.isAlive()
            || ClaimProtectionHooks.access(
                player,
                player.level(),
                player.blockPosition(),
                ClaimPermission.ITEM_DROP
            )
        ) {
            return;
        }

        Slot payment = ((BeaconMenu) (Object) this).getSlot(0);
        ClaimManager.get(serverPlayer.level().getServer())
            .safety()
            .returnItems(serverPlayer, payment.getItem());
        payment.set(ItemStack.EMPTY);
    }
}
