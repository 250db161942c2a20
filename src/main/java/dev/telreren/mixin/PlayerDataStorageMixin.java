/*
 * Moves player data file writes off the server thread. The save hook captures the player's NBT on
 * the server thread and hands a compressed write to an OrderedPlayerIo queue created on first use,
 * then cancels the vanilla save. When the config switch is off or the queue is closed, it flushes
 * the queue and lets the vanilla save run. Loads, per-player flushes and checkpoints flush a
 * player's queued writes first, and the JSON entry point lets other per-player files share the
 * same queue.
 */
package dev.telreren.mixin;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.OrderedPlayerIo;
import dev.telreren.performance.PlayerFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerDataStorage.class)
abstract class PlayerDataStorageMixin implements AsyncPlayerStorage {
    @Shadow @Final private File playerDir;
    @Shadow @Final private static Logger LOGGER;

    @Unique private OrderedPlayerIo telreRen$writes;

    @Inject(method = "save", at = @At("HEAD"), cancellable = true)
    private void telreRen$snapshot(Player player, CallbackInfo ci) {
        // Players that are not server players fall through to the vanilla save unchanged.
        if (!(player instanceof ServerPlayer serverPlayer)) return;
        MinecraftServer server = serverPlayer.level().getServer();
        // Capture reads live player state, so calls from other threads throw instead of taking a
        // snapshot.
        if (!server.isSameThread()) {
            throw new IllegalStateException("Player data must be captured on the server thread");
        }
        // Fallback: queued writes are flushed, then the method returns without cancelling, so the
        // vanilla save writes the file synchronously.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()
                || telreRen$writes != null && telreRen$writes.closed()) {
            telreRen$flushWrites();
            return;
        }
        // Created lazily. The closed check above means a closed queue is never replaced here.
        if (telreRen$writes == null) telreRen$writes = new OrderedPlayerIo();

        try (ProblemReporter.ScopedCollector errors = new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(errors, player.registryAccess());
            player.saveWithoutId(output);
            // The copy gives the deferred write its own tag rather than the one buildResult
            // returned.
            CompoundTag data = output.buildResult().copy();
            String name = player.getStringUUID();
            Path directory = playerDir.toPath();
            // The size is sizeInBytes read as unsigned, so an int of -1 would become 4294967295
            // rather than a negative long. The second task does nothing.
            telreRen$writes.submit(player.getUUID(), Integer.toUnsignedLong(data.sizeInBytes()),
                    () -> PlayerFileWriter.replace(directory, name, path -> NbtIo.writeCompressed(data, path)),
                    () -> {});
        }
        // Cancelling skips the vanilla write, since the queued task replaces it.
        ci.cancel();
    }

    @Inject(method = "load(Lnet/minecraft/server/players/NameAndId;)Ljava/util/Optional;", at = @At("HEAD"))
    private void telreRen$beforeLoad(NameAndId player, CallbackInfoReturnable<Optional<CompoundTag>> cir) {
        // Flushes this player's queued writes before the vanilla load reads the file from disk.
        if (telreRen$writes != null) telreRen$writes.flush(player.id());
    }

    @Override
    public void telreRen$drainWrites() {
        if (telreRen$writes != null) telreRen$writes.drain();
    }

    @Override
    public void telreRen$flushWrites() {
        if (telreRen$writes != null) telreRen$writes.flush();
    }

    @Override
    public void telreRen$closeWrites() {
        if (telreRen$writes != null) telreRen$writes.close();
    }

    @Override
    public int telreRen$pendingWrites() {
        // With no queue yet, nothing is pending and every player counts as ready.
        return telreRen$writes == null ? 0 : telreRen$writes.pending();
    }

    @Override
    public boolean telreRen$playerFilesReady(UUID player) {
        return telreRen$writes == null || telreRen$writes.ready(player);
    }

    @Override
    public void telreRen$flushPlayer(UUID player) {
        if (telreRen$writes != null) telreRen$writes.flush(player);
    }

    @Override
    public void telreRen$checkpointPlayer(ServerPlayer player) {
        // Unlike a normal save, a checkpoint writes on the calling thread. Queued writes for the
        // player are flushed first, and then the file is replaced directly.
        if (!player.level().getServer().isSameThread()) {
            throw new IllegalStateException("Player checkpoint requires the server thread");
        }
        telreRen$flushPlayer(player.getUUID());
        try (ProblemReporter.ScopedCollector errors =
                     new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(errors, player.registryAccess());
            player.saveWithoutId(output);
            // No copy is needed here, because the tag is written before the method returns.
            CompoundTag data = output.buildResult();
            PlayerFileWriter.replace(playerDir.toPath(), player.getStringUUID(),
                    path -> NbtIo.writeCompressed(data, path));
        } catch (IOException error) {
            // An I/O failure is rethrown unchecked, so the caller cannot continue as if the
            // checkpoint succeeded.
            throw new IllegalStateException("Could not checkpoint claim payments for " + player.getStringUUID(), error);
        }
    }

    @Override
    public boolean telreRen$queueJson(UUID player, Path destination, String data) {
        // Returning false tells the caller nothing was queued and it must write the file itself,
        // after this player's queued writes are flushed.
        if (!TelreRenConfig.ASYNC_PLAYER_FILES.get()
                || telreRen$writes != null && telreRen$writes.closed()) {
            telreRen$flushPlayer(player);
            return false;
        }
        if (telreRen$writes == null) telreRen$writes = new OrderedPlayerIo();
        // The size estimate is two bytes per character, so 1000 characters count as 2000. The
        // replace call also gets a sibling path with ".old" appended to the file name.
        telreRen$writes.submit(player, data.length() * 2L,
                () -> PlayerFileWriter.replace(destination, destination.resolveSibling(destination.getFileName() + ".old"),
                        path -> Files.writeString(path, data, StandardCharsets.UTF_8)), () -> {});
        return true;
    }
}
