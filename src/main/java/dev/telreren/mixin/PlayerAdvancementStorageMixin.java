/*
 * Ties PlayerAdvancements file I/O to the AsyncPlayerStorage behind the player list. Before
 * advancements are read, any pending write for the player is flushed, so the read does not miss
 * queued data. When saving with the async option on, the JSON is queued as a string and the
 * vanilla write is cancelled. With the option off, pending writes are flushed and vanilla writes
 * the file synchronously.
 */
package dev.telreren.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.PlayerListDataAccessor;

import java.nio.file.Path;

import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerAdvancements.class)
abstract class PlayerAdvancementStorageMixin {
    @Shadow @Final private static Gson GSON;

    @Shadow @Final private PlayerList playerList;

    @Shadow @Final private Path playerSavePath;

    @Shadow private ServerPlayer player;

    @Inject(method = "load", at = @At("HEAD"))
    private void telreRen$beforeRead(ServerAdvancementManager manager, CallbackInfo ci) {
        ((AsyncPlayerStorage) PlayerListDataAccessor.get(playerList)).telreRen$flushPlayer(player.getUUID());
    }

    @Inject(method = "save", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/FileUtil;createDirectoriesSafe(Ljava/nio/file/Path;)V"), cancellable = true)
    private void telreRen$saveSnapshot(CallbackInfo ci, @Local JsonElement json) {
        AsyncPlayerStorage storage = (AsyncPlayerStorage) PlayerListDataAccessor.get(playerList);
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()) {
            storage.telreRen$flushPlayer(player.getUUID());
            return;
        }
        // If queueJson returns false, the save is not cancelled and vanilla goes on to write the
        // file itself.
        if (storage.telreRen$queueJson(player.getUUID(), playerSavePath, GSON.toJson(json))) ci.cancel();
    }
}
