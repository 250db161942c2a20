/*
 * Refuses flint and steel and fire charge uses on a block when the claim ignition check fails for
 * the server player using them.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimProtection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({FlintAndSteelItem.class, FireChargeItem.class})
abstract class IgnitionItemMixin {
    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void telreRen$ignite(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        if (context.getPlayer() instanceof ServerPlayer player
                && !ClaimProtection.mayIgnite(player, context)) {
            // Resends the full inventory to the client, so its view matches the server after the
            // refused use.
            player.inventoryMenu.broadcastFullState();
            cir.setReturnValue(InteractionResult.FAIL);
        }
    }
}
