/*
 * Routes player statistics files through the player-file write queue. While a stats counter is
 * being built, the hook around its regular-file check parses the player's UUID from the stats file
 * name and looks up the player list's storage. It then flushes that player's queued writes before
 * the file is checked and read. Saves hand the JSON text to the queue and cancel the vanilla write
 * when the queue accepts it; otherwise the vanilla save runs.
 */
package dev.telreren.mixin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.PlayerListDataAccessor;

import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.stats.ServerStatsCounter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerStatsCounter.class)
abstract class PlayerStatsStorageMixin {
    @Shadow @Final private Path file;
    @Shadow @Final private static Gson GSON;
    @Shadow protected abstract JsonElement toJson();

    @Unique private AsyncPlayerStorage telreRen$storage;
    @Unique private UUID telreRen$player;

    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
            target = "Ljava/nio/file/Files;isRegularFile(Ljava/nio/file/Path;[Ljava/nio/file/LinkOption;)Z"))
    private boolean telreRen$beforeRead(Path path, LinkOption[] options, Operation<Boolean> original,
                                           MinecraftServer server, Path statsPath) {
        // Stats files are named after the player's UUID; other names are left untouched.
        try {
            String name = statsPath.getFileName().toString();
            // For a name like "<uuid>.json" this parses the part before the last dot. A name with
            // no dot makes substring throw, and a prefix that is not a UUID makes fromString
            // throw. Both are caught, and the storage field stays null.
            telreRen$player = UUID.fromString(name.substring(0, name.lastIndexOf('.')));
            telreRen$storage = (AsyncPlayerStorage) PlayerListDataAccessor.get(server.getPlayerList());
            telreRen$storage.telreRen$flushPlayer(telreRen$player);
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
        }
        return original.call(path, options);
    }

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void telreRen$saveSnapshot(CallbackInfo ci) {
        // A null storage means the file name did not parse, so the vanilla save runs as usual.
        if (telreRen$storage == null) return;
        // With the switch off, this player's queued writes are flushed and then the vanilla save
        // writes the file.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()) {
            telreRen$storage.telreRen$flushPlayer(telreRen$player);
            return;
        }
        var json = GSON.toJson(toJson());
        if (telreRen$storage.telreRen$queueJson(telreRen$player, file, json)) ci.cancel();
    }
}
