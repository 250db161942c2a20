/*
 * Marks which saves come from the server's periodic autosave and reroutes parts of those saves.
 * The wrapped saveEverything call in autoSave raises telreRen$automaticSave, and saveEverything
 * turns it into telreRen$worldAutomatic unless flush or force is set. saveAllChunks counts its
 * nesting, and each ServerLevel.save inside it records its level. Player data is then queued
 * through IncrementalPlayerAutosave and world metadata may go to AsyncWorldStorage, while every
 * wrapper restores the previous value in a finally block so a nested or failing save leaves the
 * flags as they were.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncWorldStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.WorldAutosaveContext;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class ServerAutosaveMixin implements WorldAutosaveContext {
    @Shadow @Final protected LevelStorageSource.LevelStorageAccess storageSource;
    /**
     * Set only while autoSave is calling saveEverything; the player-list wrapper clears it early.
     */
    @Unique private boolean telreRen$automaticSave;
    /**
     * Whether the current saveEverything run counts as automatic, fixed on entry from
     * telreRen$automaticSave, flush and force.
     */
    @Unique private boolean telreRen$worldAutomatic;
    /**
     * Number of saveAllChunks calls currently on the stack; only depth 1, the outermost call, is
     * treated as automatic.
     */
    @Unique private int telreRen$worldSaveDepth;
    @Unique private ServerLevel telreRen$automaticLevel;

    // Consumes the automatic-save marker for the level currently being saved, so it is honoured only once.
    @Override public boolean telreRen$takeAutomaticChunkSave(ServerLevel level) {
        if (telreRen$worldAutomatic && telreRen$worldSaveDepth == 1
                && telreRen$automaticLevel == level) {
            telreRen$automaticLevel = null;
            return true;
        }
        return false;
    }

    /**
     * Runs at the end of every server tick, draining queued world writes through the storage
     * access cast to AsyncWorldStorage.
     */
    @Inject(method = "tickServer", at = @At("RETURN"))
    private void telreRen$reportWriteFailures(CallbackInfo callback) {
        ((AsyncWorldStorage) storageSource).telreRen$drainWorldWrites();
    }

    @WrapMethod(method = "saveEverything")
    private boolean telreRen$saveContext(boolean silent, boolean flush, boolean force,
            Operation<Boolean> original) {
        boolean previous = telreRen$worldAutomatic;
        // Example: with telreRen$automaticSave true and both flush and force false this is true;
        // setting either flag makes the whole run a normal save.
        telreRen$worldAutomatic = telreRen$automaticSave && !flush && !force;
        try {
            return original.call(silent, flush, force);
        } finally {
            telreRen$worldAutomatic = previous;
        }
    }

    @WrapMethod(method = "saveAllChunks")
    private boolean telreRen$worldDepth(boolean silent, boolean flush, boolean force,
            Operation<Boolean> original) {
        // A saveAllChunks reached from inside another one sees depth 2 and so never takes the
        // automatic paths below.
        telreRen$worldSaveDepth++;
        try {
            return original.call(silent, flush, force);
        } finally {
            telreRen$worldSaveDepth--;
        }
    }

    @WrapOperation(method = "saveAllChunks", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;save(Lnet/minecraft/util/ProgressListener;ZZ)V"))
    private void telreRen$dimensionContext(ServerLevel level, ProgressListener progress, boolean flush,
            boolean noSave, Operation<Void> original) {
        ServerLevel previous = telreRen$automaticLevel;
        // A level is marked only when its own save call also has flush and noSave false; otherwise
        // null hides any outer marker for the duration of this call.
        telreRen$automaticLevel = telreRen$worldAutomatic && telreRen$worldSaveDepth == 1
                && !flush && !noSave ? level : null;
        try {
            original.call(level, progress, flush, noSave);
        } finally {
            telreRen$automaticLevel = previous;
        }
    }

    @WrapOperation(method = "saveAllChunks", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;saveDataTag(Lnet/minecraft/world/level/storage/WorldData;Ljava/util/UUID;)V"))
    private void telreRen$worldSnapshot(
            LevelStorageSource.LevelStorageAccess storage,
            WorldData data,
            UUID singleplayerUUID,
            Operation<Void> original,
            boolean silent,
            boolean flush,
            boolean force) {
        // Metadata goes to telreRen$saveAutomatic instead of the synchronous write only if every
        // check passes and ASYNC_WORLD_METADATA is on; all other saves write the data tag as
        // before.
        if (telreRen$worldAutomatic && telreRen$worldSaveDepth == 1
                && !flush && !force && TelreRenConfig.ASYNC_WORLD_METADATA.get()) {
            ((AsyncWorldStorage) storage).telreRen$saveAutomatic(data, singleplayerUUID);
        } else {
            original.call(storage, data, singleplayerUUID);
        }
    }

    @WrapOperation(method = "autoSave", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;saveEverything(ZZZ)Z"))
    private boolean telreRen$automaticContext(MinecraftServer server, boolean silent,
            boolean flush, boolean force, Operation<Boolean> original) {
        boolean previous = telreRen$automaticSave;
        // Only this autoSave call site raises the flag, so saveEverything invoked from anywhere
        // else stays a normal save.
        telreRen$automaticSave = true;
        try {
            return original.call(server, silent, flush, force);
        } finally {
            telreRen$automaticSave = previous;
        }
    }

    @WrapOperation(method = "saveEverything", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/players/PlayerList;saveAll()V"))
    private void telreRen$spreadPlayers(PlayerList players, Operation<Void> original,
            boolean silent, boolean flush, boolean force) {
        boolean automatic = telreRen$automaticSave;
        // Clearing here leaves telreRen$worldAutomatic untouched, since it was fixed on entry to
        // saveEverything; it only stops a later player-list save in the same run from counting as
        // automatic.
        telreRen$automaticSave = false;

        // Players are saved in full at once unless the save is automatic, unforced and unflushed
        // and SMOOTH_PLAYER_AUTOSAVES is on; then they are queued for incremental saving.
        if (!automatic || flush || force || !TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.get()) {
            original.call(players);
            return;
        }
        ((IncrementalPlayerAutosave) players).telreRen$queueAutosave();
    }
}
