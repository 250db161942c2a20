/*
 * Holds a joining player in the spawn-preparation step until entities are loaded around the spawn
 * point, without blocking the server thread. The check runs only when PlayerJoinSmoothing is
 * enabled and both the chunk-load and spawn-position futures have finished normally. On each tick
 * it scans a 7×7 chunk square. If any chunk still lacks entities, it re-adds a spawn ticket and
 * makes tick return null early instead of running vanilla.
 */
package dev.telreren.mixin;

import dev.telreren.performance.PlayerJoinSmoothing;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.server.network.config.PrepareSpawnTask$Preparing")
abstract class SpawnEntityPreparationMixin {
    @Shadow @Final private ServerLevel spawnLevel;
    @Shadow @Final private CompletableFuture<Vec3> spawnPosition;
    @Shadow private CompletableFuture<?> chunkLoadFuture;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void telreRen$waitWithoutBlocking(CallbackInfoReturnable<Object> callback) {
        // Any unmet condition lets vanilla tick run unchanged. Past this guard,
        // spawnPosition.join() cannot throw, because the future is done and not exceptional.
        if (!PlayerJoinSmoothing.enabled(spawnLevel.getServer())
                || chunkLoadFuture == null
                || !chunkLoadFuture.isDone()
                || chunkLoadFuture.isCompletedExceptionally()
                || !spawnPosition.isDone()
                || spawnPosition.isCompletedExceptionally()) return;

        // Keep waiting until entities are loaded in every chunk around the spawn point.
        ChunkPos center = ChunkPos.containing(BlockPos.containing(spawnPosition.join()));
        // Offsets -3..+3 give 49 chunks, matching the ticket radius of 3; for example, center (5,
        // -2) checks x 2..8 and z -5..1.
        for (int x = center.x() - 3; x <= center.x() + 3; x++) {
            for (int z = center.z() - 3; z <= center.z() + 3; z++) {
                if (!spawnLevel.areEntitiesLoaded(ChunkPos.pack(x, z))) {
                    // The ticket is added again on every tick that finds an unloaded chunk, so the
                    // square keeps being requested while the player waits.
                    spawnLevel.getChunkSource().addTicketWithRadius(
                            TicketType.PLAYER_SPAWN, center, 3);
                    callback.setReturnValue(null);
                    return;
                }
            }
        }
    }
}
