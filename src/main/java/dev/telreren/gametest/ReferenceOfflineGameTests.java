/*
 * Runs an offline chunk-loader gametest, only when a system property is set. It places a
 * server-owned claim on a nether chunk, buys a loader for it through a temporary operator player,
 * and checks that an armor stand in that chunk keeps ticking while no players are connected. It
 * then turns server chunk loading off and expects ticking to stop while the purchase stays
 * recorded, turns it back on and expects ticking to resume, and writes the three tick counts to a
 * JSON file. Config values read at the start are restored by cleanup on success and on failures
 * thrown inside the test's callbacks.
 */
package dev.telreren.gametest;

import com.mojang.authlib.GameProfile;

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
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/** Offline chunk-loader probe; does nothing unless telreren.referenceOfflineOnly is set. */
public final class ReferenceOfflineGameTests {
    public static void run(GameTestHelper helper) {
        // Without the property the test passes at once, so ordinary gametest runs skip the probe.
        if (!Boolean.getBoolean("telreren.referenceOfflineOnly")) {
            helper.succeed();
            return;
        }
        MinecraftServer server = helper.getLevel().getServer();
        ServerLevel level = server.getLevel(Level.NETHER);
        ClaimManager manager = ClaimManager.get(server);
        ClaimSavedData data = server.overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        BlockPos p = helper.absolutePos(new BlockPos(1, 1, 1));
        // Shifting by 4 turns a block coordinate into a chunk coordinate, and adding 32 moves the
        // probe 32 chunks away on each axis; for example, block x 40 gives chunk 2 and then chunk
        // 34.
        int x = (p.getX() >> 4) + 32;
        int z = (p.getZ() >> 4) + 32;
        // The probe only counts if nobody is connected, because a player's simulation distance
        // could keep the chunk ticking on its own.
        helper.assertTrue(server.getPlayerList().getPlayers().isEmpty(), "No connected player provides simulation distance");
        level.getChunk(x, z);
        ClaimEntry claim = new ClaimEntry(level.dimension().identifier().toString(), x, z, ClaimEntry.SERVER_OWNER_ID,
                "Server", "Offline entity tick probe", 0, 31, java.util.UUID.randomUUID().toString(),
                java.util.List.of(), Map.of(), false, "", "");
        // These original settings are handed to cleanup so they can be put back.
        boolean enabled = TelreRenConfig.SERVER_CHUNK_LOADING.get();
        int limit = TelreRenConfig.MAX_SERVER_LOADERS.get();
        ArmorStand marker = new ArmorStand(level, x * 16 + 8, 100.0, z * 16 + 8);
        try {
            TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
            TelreRenConfig.MAX_SERVER_LOADERS.set(0);
            data.addClaim(claim);
            // The anonymous subclass reports gamemaster permissions, so setLoading is checked by
            // its normal authorization path.
            ServerPlayer admin = new ServerPlayer(server, level, new GameProfile(java.util.UUID.randomUUID(), "LoaderAdmin"), ClientInformation.createDefault()) {
                @Override public PermissionSet permissions() { return LevelBasedPermissionSet.GAMEMASTER; }
            };
            ClaimMultiplayerStressTest.RecordingConnection recording = new ClaimMultiplayerStressTest.RecordingConnection(admin);
            admin.setGameMode(GameType.SURVIVAL);
            admin.setServerLevel(level);
            admin.setPos(x * 16 + 8, 100.0, z * 16 + 8);
            // The player is opped only around the setLoading call; the finally block deops it,
            // closes its recording connection and discards it, so the later no-players assertions
            // hold.
            server.getPlayerList().op(admin.nameAndId());
            try {
                helper.assertTrue(manager.setLoading(admin, java.util.List.of(new ChunkPos(x, z)), true, true)
                                .equals("loading_started"), "Loader purchase uses the normal authorized action");
            } finally {
                server.getPlayerList().deop(admin.nameAndId());
                recording.closeRecording();
                admin.discard();
            }
            // One tick of the chunk-loading component handles the queued loader before the marker
            // is spawned.
            manager.chunkLoading().tick();
            marker.setPos(x * 16 + 8, 100.0, z * 16 + 8);
            marker.setNoGravity(true);
            helper.assertTrue(level.addFreshEntity(marker), "Entity enters the offline loaded chunk");
            // A one-element array lets the tick lambda change the flag.
            boolean[] started = {false};
            helper.onEachTick(() -> {
                // Parks the server thread for about 5 ms on each tick.
                LockSupport.parkNanos(5_000_000L);
                // The baseline is taken once, on the first tick after the marker has ticked at
                // least once.
                if (started[0] || marker.tickCount == 0) return;
                started[0] = true;
                int initial = marker.tickCount;
                // After 400 game ticks the test asks for at least 350 marker ticks; for example, a
                // baseline of 3 and a count of 360 gives 357, which passes.
                helper.runAfterDelay(400, () -> {
                    try {
                        int observed = marker.tickCount - initial;
                        helper.assertTrue(manager.chunkLoading().active(claim), "Offline loader becomes active through its normal queue");
                        helper.assertTrue(server.getPlayerList().getPlayers().isEmpty(), "All native entity ticks occurred without online players");
                        helper.assertTrue(observed >= 350, "Purchased offline loader keeps executing beyond 300 idle ticks: "
                                + observed + ", ticking=" + level.isPositionEntityTicking(marker.blockPosition())
                                + ", removed=" + marker.isRemoved() + ", current=" + (level.getEntity(marker.getUUID()) == marker));
                        // Turning the setting off and calling refresh is what pauses the loader.
                        TelreRenConfig.SERVER_CHUNK_LOADING.set(false);
                        manager.chunkLoading().refresh();
                        int pauseStart = marker.tickCount;
                        helper.runAfterDelay(60, () -> {
                            try {
                                int paused = marker.tickCount - pauseStart;
                                // The claim must still be force-loaded, which means the purchase
                                // survives the pause.
                                helper.assertTrue(!manager.chunkLoading().active(claim) && claim.forceLoaded(), "Pause releases activation and preserves purchase");
                                // Up to 5 ticks are allowed during the pause.
                                helper.assertTrue(paused <= 5, "Disabled loader stops entity simulation: " + paused);
                                TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
                                manager.chunkLoading().refresh();
                                int resumeStart = marker.tickCount;
                                helper.runAfterDelay(100, () -> {
                                    try {
                                        Entity loaded = level.getEntity(marker.getUUID());
                                        // If no entity has the marker's UUID, the count is 0. If
                                        // it is the same instance, the count is the change since
                                        // resume. If it is a different instance, that entity's
                                        // full tickCount is used.
                                        int resumed = loaded == null ? 0 : loaded == marker
                                                ? marker.tickCount - resumeStart : loaded.tickCount;
                                        // The test asks for at least 30 ticks within the 100-tick
                                        // resume window.
                                        helper.assertTrue(manager.chunkLoading().active(claim) && resumed >= 30,
                                                "Resume restores offline native entity simulation: " + resumed);
                                        // The path is relative, so the file lands in the server's
                                        // working directory.
                                        Files.writeString(Path.of("offline-loader-result.json"),
                                                "{\"success\":true,\"connected_players\":0,"
                                                        + "\"offline_entity_ticks\":" + observed
                                                        + ",\"paused_entity_ticks\":" + paused
                                                        + ",\"resumed_entity_ticks\":" + resumed + "}");
                                        helper.succeed();
                                    } catch (IOException exception) {
                                        // The IOException is wrapped as unchecked; the finally
                                        // block still runs cleanup.
                                        throw new java.io.UncheckedIOException(exception);
                                    } finally {
                                        cleanup(manager, data, claim, marker, enabled, limit);
                                    }
                                });
                            } catch (RuntimeException | Error failure) {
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
            cleanup(manager, data, claim, marker, enabled, limit);
            throw failure;
        }
    }

    /**
     * Cleans up in this order: it discards whatever entity the level holds under the marker's
     * UUID, which may not be the marker instance, and then the marker itself. It clears
     * force-loading before removing the claim. It restores both settings and calls refresh so they
     * take effect.
     */
    private static void cleanup(ClaimManager manager, ClaimSavedData data, ClaimEntry claim, Entity marker,
                                boolean enabled, int limit) {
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
