/*
 * Blocks sign text edits by a server player who lacks the SIGNS claim permission at the sign's
 * position and resyncs that player's client; edits by non-server players or outside a ServerLevel
 * pass through unchanged.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import java.util.List;

import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignTextSlot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignBlockEntity.class)
abstract class SignTextAccessMixin {
    @Inject(method = "updateSignText(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/level/block/entity/SignTextSlot;Ljava/util/List;)V", at = @At("HEAD"), cancellable = true)
    private void telreRen$authorizeText(
            Player actor,
            SignTextSlot slot,
            List<FilteredText> filteredText,
            CallbackInfo callback) {
        SignBlockEntity sign = (SignBlockEntity) (Object) this;

        // Returning here lets the vanilla update run, so the code below only runs for a denied
        // server player.
        if (!(actor instanceof ServerPlayer player)
                || !(sign.getLevel() instanceof ServerLevel level)
                || ClaimAccessApi.may(player, level, sign.getBlockPos(), ClaimPermission.SIGNS)) {
            return;
        }
        // If the denied player holds the edit lock, it is released so the sign is not left locked
        // to them.
        if (player.getUUID().equals(sign.getPlayerWhoMayEdit())) {
            sign.setAllowedPlayerEditor(null);
        }
        // Resend the unchanged sign so the client drops its local edit.
        ClientboundBlockEntityDataPacket packet = sign.getUpdatePacket();
        if (packet != null && player.connection != null) {
            player.connection.send(packet);
        }
        // Cancelling at HEAD skips updateSignText entirely, so the stored text is never changed.
        callback.cancel();
    }
}
