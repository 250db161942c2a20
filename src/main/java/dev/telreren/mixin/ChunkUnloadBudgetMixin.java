/*
 * Limits how much chunk-unload work ChunkMap does per tick. The tick wrapper sets a 2 ms deadline,
 * zeroes the operation count and checks for backlog pressure. processUnloads then reads that
 * shared state through three hooks: the iterator over chunks to drop, the unload-queue poll, and
 * the haveTime supplier for optional saves. A full save clears the budget while it runs and puts
 * it back afterwards.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Spreads chunk unloading over a per-tick time budget. Full saves through saveAllChunks
 * run without the budget.
 */
@Mixin(ChunkMap.class)
abstract class ChunkUnloadBudgetMixin {
    @Shadow @Final private Queue<Runnable> unloadQueue;
    @Shadow @Final private LongSet toDrop;

    /**
     * True only while a budgeted tick is running; it is reset in finally, so unload processing
     * outside tick runs without a budget.
     */
    @Unique private boolean telreRen$budgeted;
    @Unique private long telreRen$deadline;
    /**
     * Counts scheduled drops plus polled unload tasks this tick. While it is zero, work is always
     * allowed, so every tick makes some progress.
     */
    @Unique private int telreRen$operations;
    @Unique private boolean telreRen$pressure;

    @WrapMethod(method = "tick")
    private void telreRen$tickBudget(BooleanSupplier haveTime, Operation<Void> original) {
        telreRen$budgeted = TelreRenConfig.SMOOTH_CHUNK_UNLOADS.get();
        telreRen$deadline = System.nanoTime() + 2_000_000L;
        telreRen$operations = 0;
        // Example: 6000 queued unloads and 3000 chunks to drop give 9000, which is above 8192, so
        // the time limit is ignored for this tick.
        telreRen$pressure = unloadQueue.size() + toDrop.size() > 8192;
        try { original.call(haveTime); } finally { telreRen$budgeted = false; }
    }

    @WrapMethod(method = "saveAllChunks")
    private void telreRen$completeExplicitSave(boolean flush, Operation<Void> original) {
        // Keeps the old value instead of forcing it afterwards, so a save nested inside a budgeted
        // tick gives the budget back when it returns.
        boolean previous = telreRen$budgeted;
        telreRen$budgeted = false;
        try { original.call(flush); } finally { telreRen$budgeted = previous; }
    }

    @Unique
    private boolean telreRen$canWork() {
        return !telreRen$budgeted || telreRen$pressure || telreRen$operations == 0
                || System.nanoTime() < telreRen$deadline;
    }

    @WrapOperation(method = "processUnloads", at = @At(value = "INVOKE",
            target = "Lit/unimi/dsi/fastutil/longs/LongSet;iterator()Lit/unimi/dsi/fastutil/longs/LongIterator;"))
    private LongIterator telreRen$scheduleInSlices(LongSet chunks, Operation<LongIterator> original) {
        LongIterator delegate = original.call(chunks);
        // Outside a budgeted tick, the vanilla iterator is returned unchanged.
        if (!telreRen$budgeted) return delegate;
        return new LongIterator() {
            @Override public boolean hasNext() {
                // Stops scheduling 1 ms before the deadline so the unload queue still gets time.
                return (!telreRen$budgeted || telreRen$pressure || telreRen$operations == 0
                        || System.nanoTime() < telreRen$deadline - 1_000_000L) && delegate.hasNext();
            }

            @Override public long nextLong() {
                // Each chunk handed out counts as one operation, which also ends the
                // zero-operation allowance for later checks.
                telreRen$operations++;
                return delegate.nextLong();
            }

            @Override public void remove() { delegate.remove(); }
        };
    }

    @WrapOperation(method = "processUnloads", at = @At(value = "INVOKE", target = "Ljava/util/Queue;poll()Ljava/lang/Object;"))
    private Object telreRen$unloadInSlices(Queue<?> queue, Operation<Object> original) {
        // Returning null looks like an empty poll, so the remaining tasks wait for a later tick.
        if (!telreRen$canWork()) return null;
        Object task = original.call(queue);
        if (task != null) telreRen$operations++;
        return task;
    }

    @ModifyVariable(method = "processUnloads", at = @At("HEAD"), argsOnly = true)
    private BooleanSupplier telreRen$optionalSaveBudget(BooleanSupplier original) {
        // Optional saves get no zero-operation allowance: once the deadline passes they stop even
        // if nothing else ran, unless there is pressure.
        return () -> original.getAsBoolean() && (!telreRen$budgeted || telreRen$pressure
                || System.nanoTime() < telreRen$deadline);
    }
}
