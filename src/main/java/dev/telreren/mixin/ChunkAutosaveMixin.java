/*
 * Turns an automatic, non-flushing save of all chunks into a queue that the per-tick eager save
 * drains a little at a time. The head hook fills chunksToEagerlySave and cancels the full save.
 * While that queue holds automatic entries, each saveChunksEagerly call gets a time budget. Its
 * outermost call records the chunks that saveChunkIfNeeded did not save, then hands them with the
 * queue to a rotation when it ends. The flag, depth counter and rotations are shared state on this
 * ChunkMap, and they reset when the queue empties or a non-automatic save runs.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.ChunkAutosaveRotation;
import dev.telreren.performance.WorldAutosaveContext;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Spreads automatic chunk autosaves over later ticks; flushing saves stay complete. */
@Mixin(ChunkMap.class)
abstract class ChunkAutosaveMixin {
    @Shadow @Final private ServerLevel level;
    @Shadow private Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;
    @Shadow @Final private Long2LongMap nextChunkSaveTime;
    @Shadow @Final private LongSet chunksToEagerlySave;

    /**
     * True while chunks queued by an automatic save remain in chunksToEagerlySave; it switches on
     * the time budget and the rotation, and is cleared once the queue drains or a non-automatic
     * save begins.
     */
    @Unique private boolean telreRen$automaticChunks;
    /**
     * Collects chunks the current outermost eager pass could not save; null outside such a pass
     * and during nested calls.
     */
    @Unique private ChunkAutosaveRotation telreRen$activeRotation;
    /**
     * One finished rotation kept for reuse, so each automatic tick need not allocate a new one.
     */
    @Unique private ChunkAutosaveRotation telreRen$spareRotation;
    /**
     * Nesting count of saveChunksEagerly calls, so only a call at depth zero takes a rotation.
     */
    @Unique private int telreRen$eagerDepth;

    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true)
    private void telreRen$queueAutomaticChunks(boolean flush, CallbackInfo callback) {
        // A save counts as automatic only when it is not a flush, the setting is on and the server
        // hands out this level's automatic save; flushing saves always run the vanilla path.
        boolean automatic = !flush && TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.get()
                && ((WorldAutosaveContext) level.getServer()).telreRen$takeAutomaticChunkSave(level);
        if (!automatic) {
            // Any vanilla save ends queued-mode handling, so a flush during a spread-out pass
            // leaves the remaining queue to plain eager saving.
            telreRen$automaticChunks = false;
            return;
        }
        // Clears every recorded next-save time, so no queued chunk is held back by an earlier
        // per-chunk wait.
        nextChunkSaveTime.clear();
        for (ChunkHolder holder : visibleChunkMap.values()) {
            if (holder.wasAccessibleSinceLastSave()) chunksToEagerlySave.add(holder.getPos().pack());
        }
        // With nothing queued the flag stays false, yet the full save is still cancelled.
        telreRen$automaticChunks = !chunksToEagerlySave.isEmpty();
        callback.cancel();
    }

    @WrapMethod(method = "saveChunksEagerly")
    private void telreRen$rotateDeferredChunks(BooleanSupplier hasMoreTime, Operation<Void> original) {
        ChunkAutosaveRotation previous = telreRen$activeRotation;
        // Only the outermost automatic pass rotates deferred chunks.
        ChunkAutosaveRotation rotation = null;
        if (telreRen$eagerDepth == 0 && telreRen$automaticChunks
                && chunksToEagerlySave instanceof LongLinkedOpenHashSet) {
            rotation = telreRen$spareRotation;
            telreRen$spareRotation = null;
            if (rotation == null) rotation = new ChunkAutosaveRotation();
        }
        telreRen$eagerDepth++;
        telreRen$activeRotation = rotation;
        try {
            original.call(hasMoreTime);
        } finally {
            try {
                // Runs even when the pass throws, giving the rotation the queue together with the
                // positions it remembered, before the shared state is restored.
                if (rotation != null) rotation.rotate(chunksToEagerlySave);
            } finally {
                telreRen$activeRotation = previous;
                telreRen$eagerDepth--;
                if (rotation != null) {
                    rotation.clear();
                    // The rotation is cleared before it is stored; if a spare is already held,
                    // this one is dropped.
                    if (telreRen$spareRotation == null) telreRen$spareRotation = rotation;
                }
            }
        }
    }

    @WrapOperation(method = "saveChunksEagerly", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ChunkMap;saveChunkIfNeeded(Lnet/minecraft/server/level/ChunkHolder;J)Z"))
    private boolean telreRen$rememberDeferredChunk(ChunkMap chunks, ChunkHolder holder, long now,
                                                      Operation<Boolean> original) {
        boolean saved = original.call(chunks, holder, now);
        // Chunks that were not saved are remembered by packed position; nested calls have no
        // active rotation and so record nothing.
        if (!saved && telreRen$activeRotation != null) telreRen$activeRotation.remember(holder.getPos().pack());
        return saved;
    }

    @ModifyVariable(method = "saveChunksEagerly", at = @At("HEAD"), argsOnly = true)
    private BooleanSupplier telreRen$boundedAutosave(BooleanSupplier original) {
        if (!telreRen$automaticChunks) return original;
        // The budget is 2 ms from the head of saveChunksEagerly: started at t, a check at t+1.5 ms
        // passes and one at t+2.1 ms fails.
        long deadline = System.nanoTime() + 2_000_000L;
        return new BooleanSupplier() { private boolean first = true;
            @Override public boolean getAsBoolean() {
                if (first) { first = false; return true; } // The first check always passes, later ones follow the deadline.
                return System.nanoTime() < deadline;
            }
        };
    }

    @Inject(method = "saveChunksEagerly", at = @At("RETURN"))
    private void telreRen$finishedAutomaticChunks(CallbackInfo callback) {
        // Once the queue is empty the automatic pass is over, and later calls get the unmodified
        // time check and no rotation.
        if (chunksToEagerlySave.isEmpty()) telreRen$automaticChunks = false;
    }
}
