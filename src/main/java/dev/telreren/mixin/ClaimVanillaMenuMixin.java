/*
 * Catches custom click actions that carry the claim menu id and stops vanilla from handling them.
 */
package dev.telreren.mixin;

import dev.telreren.server.ClaimVanillaMenus;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Consumes claim menu click actions; only in-game listeners dispatch them. */
@Mixin(ServerCommonPacketListenerImpl.class)
public abstract class ClaimVanillaMenuMixin {
    @Inject(method = "handleCustomClickAction", at = @At("HEAD"), cancellable = true)
    private void telreRen$menu(ServerboundCustomClickActionPacket packet, CallbackInfo callback) {
        if (!packet.id().equals(ClaimVanillaMenus.ACTION)) return;
        // The cancel happens before the listener check, so listeners that are not in-game drop
        // these actions without a reply.
        callback.cancel();
        if ((Object) this instanceof ServerGamePacketListenerImpl listener
                && packet.payload().orElse(null) instanceof CompoundTag data) {
            // The payload must be a compound tag, and the dispatch is queued on the server
            // executor instead of running inside the packet handler.
            listener.player.level().getServer().execute(() -> ClaimVanillaMenus.dispatch(listener.player, data));
        }
    }
}
