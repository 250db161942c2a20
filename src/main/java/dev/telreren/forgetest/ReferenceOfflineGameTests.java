/*
 * A game test checking that a server-owned claim keeps a nether chunk simulating entities with no
 * players online, that disabling server chunk loading pauses it, and that re-enabling resumes it.
 * A temporary opped player buys the loader through ClaimManager.setLoading, then an armor stand
 * marker is spawned and its tickCount is measured across chained delays of 400, 60 and 100 ticks.
 * The claim, the marker and the saved config values are shared by every stage. Cleanup restores
 * them on success or on any failure. Measured counts are written to offline-loader-result.json.
 */
package dev.telreren.forgetest;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimSavedData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public final class ReferenceOfflineGameTests {
    public static void run(GameTestHelper h) {
        // Does real work only when the telreren.referenceOfflineOnly system property is true;
        // otherwise the test passes at once.
        if (!Boolean.getBoolean("telreren.referenceOfflineOnly")) { h.succeed(); return; }
        MinecraftServer server = h.getLevel().getServer();
        ServerLevel level = server.getLevel(Level.NETHER);
        ClaimManager manager = ClaimManager.get(server);
        ClaimSavedData data = server.overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        BlockPos anchor = h.absolutePos(new BlockPos(1, 1, 1));
        // Shifting by 4 turns block into chunk coordinates, then 32 chunks are added; an anchor at
        // block x 40 is chunk 2, so the claim sits in chunk 34.
        int x = (anchor.getX() >> 4) + 32;
        int z = (anchor.getZ() >> 4) + 32;
        h.assertTrue(server.getPlayerList().getPlayers().isEmpty(), "No connected player provides simulation distance");
        // Loads the target chunk before the claim and loader are created.
        level.getChunk(x, z);
        ClaimEntry claim = new ClaimEntry(level.dimension().identifier().toString(), x, z,
            ClaimEntry.SERVER_OWNER_ID, "Server", "Offline entity tick probe", 0, 31,
            UUID.randomUUID().toString(), List.of(), Map.of(), false, "", "");
        // Both config values are captured before being overwritten so cleanup can put them back.
        boolean enabled = TelreRenConfig.SERVER_CHUNK_LOADING.get();
        int limit = TelreRenConfig.MAX_SERVER_LOADERS.get();
        ArmorStand marker = new ArmorStand(level, x * 16 + 8, 100.0, z * 16 + 8);
        try {
            TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
            TelreRenConfig.MAX_SERVER_LOADERS.set(0);
            data.addClaim(claim);
            ServerPlayer admin = ReferenceCommonTests.player(h, GameType.SURVIVAL);
            admin.setServerLevel(level);
            admin.setPos(x * 16 + 8, 100.0, z * 16 + 8);
            server.getPlayerList().op(admin.nameAndId());
            // The admin is deopped and discarded in finally, so no player stays connected; later
            // assertions require an empty player list.
            try {
                h.assertTrue(manager.setLoading(admin, List.of(new ChunkPos(x, z)), true, true).equals("loading_started"),
                    "Loader purchase uses the normal authorized action");
            } finally {
                server.getPlayerList().deop(admin.nameAndId());
                admin.discard();
            }
            // Runs one chunk-loading tick before the marker is added; activation is only asserted
            // 400 ticks later.
            manager.chunkLoading().tick();
            marker.setPos(x * 16 + 8, 100.0, z * 16 + 8);
            marker.setNoGravity(true);
            h.assertTrue(level.addFreshEntity(marker), "Entity enters the offline loaded chunk");

            // A one-element array lets the tick lambda flip the flag, so the timed stages are
            // armed only once, on the first tick after the marker has ticked.
            boolean[] started = {false};
            h.onEachTick(() -> {
                // Parks the server thread for 5 ms on every tick while the test runs.
                LockSupport.parkNanos(5_000_000);
                if (started[0] || marker.tickCount == 0) return;
                started[0] = true;
                int initial = marker.tickCount;
                h.runAfterDelay(400, () -> {
                    try {
                int observed = marker.tickCount - initial;
                h.assertTrue(manager.chunkLoading().active(claim),
                    "Offline loader becomes active through its normal queue");
                h.assertTrue(server.getPlayerList().getPlayers().isEmpty(),
                    "All native entity ticks occurred without online players");
                // Over the 400-tick window at least 350 marker ticks are required; the message
                // adds ticking, removal and instance state for diagnosis.
                h.assertTrue(observed >= 350, "Purchased offline loader keeps executing beyond 300 idle ticks: " + observed
                    + ", ticking=" + level.isPositionEntityTicking(marker.blockPosition())
                    + ", removed=" + marker.isRemoved()
                    + ", current=" + (level.getEntity(marker.getUUID()) == marker));

                TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
                // The config change only reaches the loader after refresh.
                manager.chunkLoading().refresh();
                int pauseStart = marker.tickCount;
                h.runAfterDelay(60, () -> {
                    try {
                int paused = marker.tickCount - pauseStart;
                h.assertTrue(!manager.chunkLoading().active(claim) && claim.forceLoaded(),
                    "Pause releases activation and preserves purchase");
                // Up to 5 marker ticks are tolerated after the loader is disabled.
                h.assertTrue(paused <= 5, "Disabled loader stops entity simulation: " + paused);

                TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
                manager.chunkLoading().refresh();
                int resumeStart = marker.tickCount;
                h.runAfterDelay(100, () -> {
                    try {
                Entity loaded = level.getEntity(marker.getUUID());
                // A missing entity counts as 0; the same instance counts ticks since resume; a
                // different instance found by UUID contributes its own whole tickCount.
                int resumed = loaded == null ? 0 : loaded == marker ? marker.tickCount - resumeStart : loaded.tickCount;
                h.assertTrue(manager.chunkLoading().active(claim) && resumed >= 30,
                    "Resume restores offline native entity simulation: " + resumed);
                Files.writeString(Path.of("offline-loader-result.json"), "{\"success\":true,"
                    + "\"connected_players\":0,\"offline_entity_ticks\":" + observed
                    + ",\"paused_entity_ticks\":" + paused + ",\"resumed_entity_ticks\":" + resumed + "}");
                h.succeed();
                    } catch (IOException e) {
                        // Wraps the checked write failure so it escapes the lambda as an unchecked
                        // error.
                        throw new java.io.UncheckedIOException(e);
                    } finally { cleanup(manager, data, claim, marker, enabled, limit); }
                });
                    } catch (RuntimeException | Error failure) {
                        // Each delayed stage runs after run has returned, so the outer catch
                        // cannot see its failures; cleanup happens here before rethrowing.
                        cleanup(manager, data, claim, marker, enabled, limit);
                        throw failure;
                    }
                });
                    } catch (RuntimeException | Error failure) {
                        cleanup(manager, data, claim, marker, enabled, limit);
                        throw failure;
                    }
                });
            });
        } catch (RuntimeException | Error failure) {
            // Handles failures during setup, before any delayed stage is scheduled.
            cleanup(manager, data, claim, marker, enabled, limit);
            throw failure;
        }
    }

    /**
     * Discards both the entity the level holds under the marker's UUID and the marker itself,
     * since they may be different instances. It clears the claim's force-loaded flag before
     * removing the claim. It then restores both config values and refreshes chunk loading so the
     * restored settings apply.
     */
    private static void cleanup(ClaimManager manager, ClaimSavedData data, ClaimEntry claim,
                                 Entity marker, boolean enabled, int limit) {
        Entity loaded = ((ServerLevel) marker.level()).getEntity(marker.getUUID());
        if (loaded != null) loaded.discard();
        marker.discard();
        data.setForceLoaded(claim, false);
        data.removeClaim(claim);
        TelreRenConfig.SERVER_CHUNK_LOADING.set(enabled);
        TelreRenConfig.MAX_SERVER_LOADERS.set(limit);
        manager.chunkLoading().refresh();
    }
}
