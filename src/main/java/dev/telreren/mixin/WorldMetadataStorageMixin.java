/*
 * Lets automatic world saves write the level data file through an ordered queue instead of inline.
 * saveAutomatic raises a request flag and then calls saveDataTag. The wrapper around saveDataTag
 * turns that request into a capture flag for the length of the call. While the flag is set, the
 * wrapped saveLevelData call copies the tag and queues a file replacement instead of writing the
 * file itself. Direct writes, reads, backups, close and delete of the level data first flush or
 * close the queue, so queued snapshots are not overtaken.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.performance.AsyncWorldStorage;
import dev.telreren.performance.OrderedPlayerIo;
import dev.telreren.performance.PlayerFileWriter;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.WorldData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelStorageSource.LevelStorageAccess.class)
abstract class WorldMetadataStorageMixin implements AsyncWorldStorage {
    @Shadow @Final private LevelStorageSource.LevelDirectory levelDirectory;
    /**
     * Created lazily on the first captured save and null until then, which every flush, drain and
     * close path checks.
     */
    @Unique private OrderedPlayerIo telreRen$worldWrites;
    @Unique private boolean telreRen$requestedAsync;
    @Unique private boolean telreRen$capturingAsync;
    /**
     * A single constant key under which every world metadata write is submitted to the queue.
     */
    @Unique private static final UUID telreRen$WORLD = new UUID(0L, 0L);

    @Override public void telreRen$saveAutomatic(WorldData data, UUID singleplayer) {
        // The previous value is restored in finally, so nested calls and exceptions leave the flag
        // as it was.
        boolean previous = telreRen$requestedAsync; telreRen$requestedAsync = true;
        try { ((LevelStorageSource.LevelStorageAccess) (Object) this).saveDataTag(data, singleplayer); }
        finally { telreRen$requestedAsync = previous; }
    }

    @WrapMethod(method = "saveDataTag(Lnet/minecraft/world/level/storage/WorldData;Ljava/util/UUID;)V")
    private void telreRen$captureContext(WorldData data, UUID singleplayer, Operation<Void> original) {
        // The request flag is consumed here and cleared. saveDataTag calls nested inside this one,
        // or made later without saveAutomatic, therefore write synchronously.
        boolean previous = telreRen$capturingAsync; telreRen$capturingAsync = telreRen$requestedAsync; telreRen$requestedAsync = false;
        try { original.call(data, singleplayer); } finally { telreRen$capturingAsync = previous; }
    }

    @WrapOperation(method = "saveDataTag(Lnet/minecraft/world/level/storage/WorldData;Ljava/util/UUID;)V",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;saveLevelData(Lnet/minecraft/nbt/CompoundTag;)V"))
    private void telreRen$writeDetached(LevelStorageSource.LevelStorageAccess storage, CompoundTag root,
            Operation<Void> original) {
        if (!telreRen$capturingAsync) { original.call(storage, root); return; }
        // The tag is copied so later changes to root do not alter what gets written. The target
        // and backup paths are resolved now rather than when the queued task runs.
        CompoundTag snapshot = root.copy(); Path target = levelDirectory.dataFile(); Path backup = levelDirectory.oldDataFile();
        if (telreRen$worldWrites == null) telreRen$worldWrites = new OrderedPlayerIo(4, 16L * 1024L * 1024L, "world metadata");
        // Integer.toUnsignedLong keeps the size non-negative: an int of -1 would become 4294967295
        // rather than -1.
        telreRen$worldWrites.submit(telreRen$WORLD, Integer.toUnsignedLong(snapshot.sizeInBytes()),
            () -> PlayerFileWriter.replace(target, backup, temporary -> NbtIo.writeCompressed(snapshot, temporary)), () -> {});
    }

    @Unique private void telreRen$flushWorldWrites() {
        if (telreRen$worldWrites != null && !telreRen$worldWrites.closed()) telreRen$worldWrites.flush();
    }

    @Override public void telreRen$drainWorldWrites() {
        if (telreRen$worldWrites != null && !telreRen$worldWrites.closed()) telreRen$worldWrites.drain();
    }

    @Inject(method = {"saveLevelData(Lnet/minecraft/nbt/CompoundTag;)V", "readAdditionalLevelSaveData", "modifyLevelDataWithoutDatafix"}, at = @At("HEAD"))
    private void telreRen$flushBeforeMutation(CallbackInfo ci) { telreRen$flushWorldWrites(); }

    @Inject(method = {"getUnfixedDataTag", "makeWorldBackup", "restoreLevelDataFromOld"}, at = @At("HEAD"))
    private void telreRen$flushBeforeRead(CallbackInfoReturnable<?> cir) { telreRen$flushWorldWrites(); }

    @Inject(method = {"close", "deleteLevel"}, at = @At("HEAD"))
    private void telreRen$finishBeforeUnlock(CallbackInfo ci) {
        if (telreRen$worldWrites != null && !telreRen$worldWrites.closed()) telreRen$worldWrites.close();
    }
}
