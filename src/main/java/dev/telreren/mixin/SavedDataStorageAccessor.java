/*
 * Gives other code read access to the saved-data storage's pending write future.
 */
package dev.telreren.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SavedDataStorage.class)
public interface SavedDataStorageAccessor {
    @Accessor("pendingWriteFuture")
    CompletableFuture<?> telreRen$pendingWriteFuture();
}
