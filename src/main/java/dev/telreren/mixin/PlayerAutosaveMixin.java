/*
 * Spreads player autosaves across ticks by adding a queue to the player list. A queue call records
 * every online player's UUID, and each tick call takes the oldest UUID and saves that player
 * through the vanilla save method. Any save of a player drops them from the queue, and a full save
 * empties it. Both a full save and the removal of all players end by flushing the queued
 * player-file writes.
 */
package dev.telreren.mixin;

import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.PlayerListDataAccessor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerList.class)
abstract class PlayerAutosaveMixin implements IncrementalPlayerAutosave {
    @Shadow @Final private List<ServerPlayer> players;

    @Shadow public abstract ServerPlayer getPlayer(UUID uuid);

    @Shadow protected abstract void save(ServerPlayer player);

    /**
     * Insertion order fixes the save order. Because it is a set, queueing again before the queue
     * drains adds no duplicate entries.
     */
    @Unique
    private final LinkedHashSet<UUID> telreRen$autosaves = new LinkedHashSet<>();

    @Override
    public void telreRen$queueAutosave() {
        for (ServerPlayer player : players) telreRen$autosaves.add(player.getUUID());
    }

    @Override
    public int telreRen$pendingAutosaves() {
        return telreRen$autosaves.size();
    }

    @Override
    public void telreRen$tickAutosave() {
        // An empty queue makes the tick a no-op.
        if (telreRen$autosaves.isEmpty()) return;
        // A player who left after being queued gives null from getPlayer and is skipped, so a tick
        // may save nobody.
        ServerPlayer player = getPlayer(telreRen$autosaves.removeFirst());
        if (player != null) save(player);
    }

    @Inject(method = "save", at = @At("HEAD"))
    private void telreRen$discardRedundantSave(ServerPlayer player, CallbackInfo ci) {
        // Runs for every save path, including the tick above, so a player saved for any reason is
        // not saved again by the queue.
        telreRen$autosaves.remove(player.getUUID());
    }

    @Inject(method = "saveAll", at = @At("HEAD"))
    private void telreRen$fullSave(CallbackInfo ci) {
        // A full save covers every player, so the queue has nothing left to do.
        telreRen$autosaves.clear();
    }

    @Inject(method = "saveAll", at = @At("RETURN"))
    private void telreRen$finishFullSave(CallbackInfo ci) {
        ((AsyncPlayerStorage) PlayerListDataAccessor.get((PlayerList) (Object) this)).telreRen$flushWrites();
    }

    @Inject(method = "removeAll", at = @At("RETURN"))
    private void telreRen$finishDisconnects(CallbackInfo ci) {
        ((AsyncPlayerStorage) PlayerListDataAccessor.get((PlayerList) (Object) this)).telreRen$flushWrites();
    }
}
