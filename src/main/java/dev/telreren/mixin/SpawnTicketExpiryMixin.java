/*
 * Spreads out the removal of expired player-spawn chunk tickets through an ExpiryBudget when
 * SMOOTH_SPAWN_TICKET_EXPIRY is on. The purge's removal predicate is wrapped between beginTick and
 * endTick: other ticket types keep the vanilla verdict, and an expired spawn ticket is removed
 * only when the budget allows it.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.ExpiryBudget;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.TicketStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TicketStorage.class)
abstract class SpawnTicketExpiryMixin {
    /**
     * Lives as long as the storage and carries state from one purge to the next until cleared.
     */
    @Unique private final ExpiryBudget<Ticket> telreRen$spawnExpiry =
            new ExpiryBudget<>(2, 20, 256);

    @WrapOperation(method = "purgeStaleTickets", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/TicketStorage;removeTicketIf(Lnet/minecraft/world/level/TicketStorage$TicketPredicate;Lit/unimi/dsi/fastutil/longs/Long2ObjectOpenHashMap;)V"))
    private void telreRen$spreadExpiredSpawns(
            TicketStorage storage,
            TicketStorage.TicketPredicate original,
            Long2ObjectOpenHashMap<List<Ticket>> items,
            Operation<Void> operation) {
        if (!TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.get()) {
            // Clearing while disabled stops old entries from carrying over if the option is turned
            // back on.
            telreRen$spawnExpiry.clear();
            operation.call(storage, original, items);
            return;
        }

        telreRen$spawnExpiry.beginTick();
        try {
            operation.call(storage, (TicketStorage.TicketPredicate) (ticket, chunkPos) -> {
                boolean expired = original.test(ticket, chunkPos);
                if (ticket.getType() != TicketType.PLAYER_SPAWN) return expired;
                // Spawn tickets the vanilla test keeps are reported to the budget as renewed.
                if (!expired) {
                    telreRen$spawnExpiry.renewed(ticket);
                    return false;
                }
                // Returning false keeps an expired ticket for a later purge.
                return telreRen$spawnExpiry.mayExpire(ticket);
            }, items);
        } finally {
            // In finally so the tick is closed even when the removal throws.
            telreRen$spawnExpiry.endTick();
        }
    }

    @Inject(method = "deactivateTicketsOnClosing", at = @At("HEAD"))
    private void telreRen$clearOnClose(CallbackInfo callback) {
        // Discards all budget state when the storage deactivates its tickets on closing.
        telreRen$spawnExpiry.clear();
    }
}
