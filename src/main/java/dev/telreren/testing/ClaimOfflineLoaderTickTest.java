/*
 * Checks that a purchased server loader keeps a chunk entity-ticking while no players are
 * connected. It saves the two server loader settings and generates a chunk offset from the test
 * area. It then buys loading for a new claim there through a temporary op player, who is removed
 * at once, ticks the loader queue and spawns a floating armor stand. 150 ticks later it requires
 * the claim to be active, still no players and at least 30 marker ticks, and writes a JSON result.
 * Cleanup restores the settings and removes the claim and marker after the delayed check, or at
 * once if setup throws.
 */
package dev.telreren.testing;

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

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;

final class ClaimOfflineLoaderTickTest {
    static void run(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        ClaimManager manager = ClaimManager.get(level.getServer());
        ClaimSavedData data = level.getServer().overworld().getDataStorage().computeIfAbsent(
                ClaimSavedData.FACTORY, "better_claim_claims");
        BlockPos anchor = h.absolutePos(new BlockPos(1, 1, 1));
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down for
        // negatives. An anchor at block x 40 gives chunk 2, so the claim is at chunk 34.
        int x = (anchor.getX() >> 4) + 32;
        int z = (anchor.getZ() >> 4) + 32;
        // Precondition: any connected player could load the chunk and make the result meaningless.
        h.assertTrue(level.getServer().getPlayerList().getPlayers().isEmpty(),
                "Offline loader probe requires zero connected players");
        // Force generation of the claimed chunk. No player provides a load
        // level here; the native ticket under test must do the simulation.
        level.getChunk(x, z);
        ClaimEntry claim = new ClaimEntry(
                level.dimension().location().toString(),
                x,
                z,
                ClaimEntry.SERVER_OWNER_ID,
                "Server",
                "Offline entity tick probe",
                0,
                31,
                UUID.randomUUID().toString(),
                List.of(),
                Map.of(),
                false,
                "",
                "");

        // The current values are saved so that cleanup can restore them whether the test passes or
        // fails.
        boolean enabled = TelreRenConfig.SERVER_CHUNK_LOADING.get();
        int limit = TelreRenConfig.MAX_SERVER_LOADERS.get();
        // The marker is created before the try block so that every cleanup path can discard it.
        ArmorStand marker = EntityType.ARMOR_STAND.create(level);
        try {
            // Create the loader through the normal authorized loader action and queue.
            TelreRenConfig.SERVER_CHUNK_LOADING.set(true);
            TelreRenConfig.MAX_SERVER_LOADERS.set(0);
            // Saves the changed settings to the config spec. Cleanup saves again after restoring
            // them.
            TelreRenConfig.SPEC.save();
            data.addClaim(claim);
            ServerPlayer admin = ReferenceShortTests.player(h, GameType.SURVIVAL);
            // The admin stands at the center of the claimed chunk, for example block 552 for chunk
            // 34.
            admin.setPos(x * 16 + 8, 100.0D, z * 16 + 8);
            level.getServer().getPlayerList().op(admin.getGameProfile());
            try {
                h.assertTrue(manager.setLoading(admin, List.of(new ChunkPos(x, z)), true, true)
                                .equals("loading_started"),
                        "Purchase uses the normal authorized loader action and queue");
            } finally {
                level.getServer().getPlayerList().deop(admin.getGameProfile());
                ((ClaimMultiplayerStressTest.RecordingConnection) admin.connection).closeRecording();
                admin.discard();
            }

            // Process the loader queue once before spawning the marker.
            manager.chunkLoading().tick();
            marker.setPos(x * 16 + 8, 100.0D, z * 16 + 8);
            marker.setNoGravity(true);
            h.assertTrue(level.addFreshEntity(marker), "Entity enters the offline loaded chunk");
            // The baseline tick count is taken right after spawning, so only ticks from the next
            // 150 server ticks are counted.
            int initial = marker.tickCount;
            h.runAfterDelay(150L, () -> {
                try {
                    int observed = marker.tickCount - initial;
                    h.assertTrue(manager.chunkLoading().active(claim),
                            "Offline loader activates through its normal server queue: enabled="
                                    + TelreRenConfig.SERVER_CHUNK_LOADING.get()
                                    + ", purchased=" + claim.forceLoaded());
                    h.assertTrue(level.getServer().getPlayerList().getPlayers().isEmpty(),
                            "No player may provide simulation distance for this probe");
                    // The failure message reports whether the marker was removed, whether the
                    // chunk is loaded and which tickets are on it.
                    h.assertTrue(observed >= 30,
                            "A purchased offline loader must execute native entity ticks: " + observed
                                    + ", removed=" + marker.isRemoved()
                                    + ", loaded=" + (level.getChunkSource().getChunkNow(x, z) != null)
                                    + ", native_tickets=" + LegacyNativeTickets.at(level, x, z));
                    // The result file is written only after all three assertions pass.
                    Files.writeString(
                            Path.of("reference-short-result.json"),
                            "{\"success\":true,\"suites\":10,\"original_lifecycle\":true,"
                                    + "\"offline_entity_ticks\":" + observed + "}");
                    h.succeed();
                } catch (IOException exception) {
                    throw new UncheckedIOException(exception);
                } finally {
                    // Runs in the delayed task even when an assertion throws, so the claim and
                    // settings never outlive the test.
                    cleanup(manager, data, claim, marker, enabled, limit);
                }
            });
        } catch (RuntimeException | Error failure) {
            cleanup(manager, data, claim, marker, enabled, limit);
            throw failure;
        }
    }

    /**
     * Clears the purchase before removing the claim, then restores and saves the settings. The
     * final refresh makes the loader re-read them.
     */
    private static void cleanup(
            ClaimManager manager,
            ClaimSavedData data,
            ClaimEntry claim,
            Entity marker,
            boolean enabled,
            int limit) {
        marker.discard();
        data.setForceLoaded(claim, false);
        data.removeClaim(claim);
        TelreRenConfig.SERVER_CHUNK_LOADING.set(enabled);
        TelreRenConfig.MAX_SERVER_LOADERS.set(limit);
        TelreRenConfig.SPEC.save();
        manager.chunkLoading().refresh();
    }
}
