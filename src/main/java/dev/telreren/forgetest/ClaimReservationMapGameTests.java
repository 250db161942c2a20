/*
 * Checks the reservation map that ClaimSafety builds for a viewer: which reserved chunks a
 * snapshot returns, their order and cap, per-dimension separation, live countdowns, cancellation
 * and int-boundary handling. A 64 × 65 block of chunks is reserved row by row, mostly by one
 * player, and its expected cells are collected in the same order so query results can be compared
 * as lists. A final check ties the explosion rule's default to the live PROTECT_EXPLOSIONS
 * setting. Settings changed here are saved first, then restored in the finally block after all
 * reservations are cancelled.
 */
package dev.telreren.forgetest;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimReservationPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;

final class ClaimReservationMapGameTests {
    private static void check(GameTestHelper h, boolean ok, String message) {
        h.assertTrue(ok, Component.literal(message));
    }

    static void run(GameTestHelper h) {
        ClaimSafety safety = ClaimManager.get(h.getLevel().getServer()).safety();
        ServerPlayer owner = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        ServerPlayer other = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        ServerLevel nether = h.getLevel().getServer().getLevel(Level.NETHER);
        // A third player placed in the nether, so its reservation shares x/z coordinates with the
        // overworld grid but sits in another dimension.
        ServerPlayer remote = new ServerPlayer(h.getLevel().getServer(), nether,
            new GameProfile(UUID.randomUUID(), "MapDimension"), ClientInformation.createDefault());
        ClaimSafetySettings saved = ClaimSafetySettings.current();
        ClaimPayment.Mode payment = TelreRenConfig.CLAIM_PAYMENT.get();
        boolean explosions = TelreRenConfig.PROTECT_EXPLOSIONS.get();
        ArrayList<ClaimReservationPayload.Cell> expected = new ArrayList<>();
        try {
            // New cells are expected to report 60 seconds, the first value here; the previous
            // claim payment mode is saved above and restored in finally.
            new ClaimSafetySettings(60, 0, 0).apply();
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);

            check(h, safety.snapshot(owner, 0, 0, 16).cells().isEmpty(), "Empty reservation map");
            // Rows z = -33..31 (65) by columns x = -40..23 (64) give 4160 cells, added to expected
            // in row-major order; rows -33..30 go to owner as 64 batches of 64, and the last row,
            // z = 31, goes to other.
            for (int z = -33; z <= 31; z++) {
                ServerPlayer player = z == 31 ? other : owner;
                ArrayList<ChunkPos> row = new ArrayList<>();
                for (int x = -40; x <= 23; x++) {
                    row.add(new ChunkPos(x, z));
                    expected.add(new ClaimReservationPayload.Cell(x, z, player.getGameProfile().name(), 60));
                }
                check(h, safety.reserve(player, row).equals("reserved"), "Map fixture batch accepted");
            }
            check(h, safety.reserve(remote, List.of(new ChunkPos(-40, -33))).equals("reserved"), "Same coordinates in another dimension");

            // Centre (-8, -1) with radius 32 spans x -40..24 and z -33..31, covering all 4160
            // cells; the 4096 cap keeps exactly owner's 64 rows in order and drops other's row.
            check(h, safety.snapshot(owner, -8, -1, 32).cells().equals(expected.subList(0, 4096)),
                "Dense query preserves row order and packet cap");
            check(h, safety.snapshot(owner, -8, -1, 1000).cells().equals(expected.subList(0, 4096)),
                "Sparse query preserves the same first 4096 cells");
            // Radius 0 returns only the centre chunk, which is the first cell reserved.
            check(h, safety.snapshot(owner, -40, -33, 0).cells().equals(List.of(expected.getFirst())),
                "Negative coordinates and zero radius");
            check(h, safety.snapshot(owner, 200, 200, 1).cells().isEmpty(), "No reservations outside view");
            // remote views the same x/z range but sees only its own nether cell.
            check(h, safety.snapshot(remote, -8, -1, 32).cells().equals(List.of(
                new ClaimReservationPayload.Cell(-40, -33, remote.getGameProfile().name(), 60))),
                "Dimension isolation");

            ClaimReservationPayload state = safety.snapshot(owner, -8, -1, 32);
            // Own totals count owner's 64 batches and 4096 chunks regardless of how many cells the
            // view returns.
            check(h, state.ownBatches() == 64 && state.ownChunks() == 4096 && state.ownSeconds() == 60,
                "Own totals are independent of the view limit");
            // Twenty ticks are one second, so the first cell's countdown must drop from 60 to 59.
            for (int i = 0; i < 20; i++) safety.tick();
            check(h, safety.snapshot(owner, -40, -33, 0).cells().getFirst().seconds() == 59,
                "Countdown is live, not cached");

            safety.cancel(owner, "reservation_cancel");
            check(h, safety.snapshot(owner, -40, -33, 0).cells().isEmpty() && safety.pendingChunks(owner) == 0,
                "Cancellation removes indexed cells immediately");
            // With owner's rows gone, the overworld holds only other's 64 cells at z = 31 and the
            // nether still holds remote's one.
            check(h, safety.snapshot(owner, -8, -1, 1000).cells().size() == 64
                && safety.snapshot(remote, -8, -1, 1000).cells().size() == 1,
                "Cancellation preserves other players and dimensions");
            safety.cancel(other, "reservation_cancel");

            // If a radius-4 box around Integer.MAX_VALUE were computed in int it would overflow
            // (MAX_VALUE + 4 wraps to MIN_VALUE + 3) and pull in the opposite reservation; each
            // query must find only its own cell.
            check(h, safety.reserve(other, List.of(
                new ChunkPos(Integer.MAX_VALUE, Integer.MAX_VALUE),
                new ChunkPos(Integer.MIN_VALUE, Integer.MIN_VALUE))).equals("reserved"),
                "Coordinate boundary fixture");
            check(h, safety.snapshot(owner, Integer.MAX_VALUE, Integer.MAX_VALUE, 4).cells().size() == 1
                && safety.snapshot(owner, Integer.MIN_VALUE, Integer.MIN_VALUE, 4).cells().size() == 1,
                "Bounds do not wrap to opposite edge");
            // rejected becomes true only if snapshot throws IllegalArgumentException for the
            // negative radius.
            boolean rejected = false;
            try {
                safety.snapshot(owner, 0, 0, -1);
            } catch (IllegalArgumentException valid) {
                rejected = true;
            }
            check(h, rejected, "Negative radius rejected");

            // The explosion-block default is the inverse of PROTECT_EXPLOSIONS and is read on each
            // call: true gives false, then false gives true.
            TelreRenConfig.PROTECT_EXPLOSIONS.set(true);
            check(h, !ClaimServerRules.EMPTY.setting(ClaimRule.EXPLOSION_BLOCKS).defaultValue(),
                "Legacy explosion default follows live config");
            TelreRenConfig.PROTECT_EXPLOSIONS.set(false);
            check(h, ClaimServerRules.EMPTY.setting(ClaimRule.EXPLOSION_BLOCKS).defaultValue(),
                "Default reuse does not freeze config changes");
            LoggerFactory.getLogger(ClaimReservationMapGameTests.class)
                .info("BETTER_CLAIM_RESERVATION_MAP_PASSED: dense/sparse row order, 4096 cap, dimensions, deadlines, cancellation, coordinate bounds and live defaults");
        } finally {
            // Cancels all three players' reservations, including the boundary pair and the nether
            // cell, before restoring the saved safety settings, payment mode and explosion flag.
            safety.cancel(owner, "reservation_cancel");
            safety.cancel(other, "reservation_cancel");
            safety.cancel(remote, "reservation_cancel");
            saved.apply();
            TelreRenConfig.CLAIM_PAYMENT.set(payment);
            TelreRenConfig.PROTECT_EXPLOSIONS.set(explosions);
        }
    }
}
