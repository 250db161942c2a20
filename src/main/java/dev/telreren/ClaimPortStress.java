/*
 * Stress-tests the claim manager inside a game test: it creates synthetic players who each claim
 * one chunk. On every server tick it runs ownership and visitor permission checks, swaps in
 * replacement player objects and does unclaim/reclaim round trips, timing each action and each
 * tick's batch. At the end it writes a JSON report. When a persistence phase is set as a system
 * property, it runs a separate write/verify fixture instead, and `restorePersistenceSnapshot`
 * copies a saved `claims.dat` into the test world for the verify phase. Any failure unclaims the
 * test chunks and discards the players before rethrowing.
 */
package dev.telreren;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class ClaimPortStress {
    /**
     * Clamped to 2..200 with a default of 20, so a property value of 500 becomes 200 and 1 becomes
     * 2. At least two are needed because each owner's visitor is the player at the next index.
     */
    private static final int PLAYERS = Math.max(2, Math.min(200, Integer.getInteger(
            "telreren.portStressPlayers", 20)));
    /**
     * 480,000 operations, counted as twenty days of 24,000 ticks; a progress line is printed after
     * each 24,000.
     */
    private static final int OPERATIONS = 20 * 24_000;
    /**
     * In the batched mode, 480,000 / 100 gives 4,800 server ticks.
     */
    private static final int OPERATIONS_PER_SERVER_TICK = 100;

    private ClaimPortStress() {
    }

    /**
     * A non-empty phase property switches the whole test to the persistence fixture, run after a
     * 60-tick delay; otherwise the batched stress run starts.
     */
    public static void run(GameTestHelper helper) {
        String phase = System.getProperty("telreren.portPersistencePhase", "");
        if (!phase.isEmpty()) {
            helper.runAfterDelay(60L, () -> persistence(helper, phase));
            return;
        }
        run(helper, OPERATIONS_PER_SERVER_TICK);
    }

    /**
     * One operation per tick, so this mode spans 480,000 real server ticks.
     */
    public static void runEndurance(GameTestHelper helper) {
        run(helper, 1);
    }

    /**
     * Setup claims one chunk per player and fails on any status other than "claimed". The per-tick
     * callback then drains the operation budget, and the last batch verifies cleanup and reports.
     */
    private static void run(GameTestHelper helper, int operationsPerServerTick) {
        ServerLevel level = helper.getLevel();
        ClaimManager manager = ClaimManager.get(level.getServer());
        BlockPos base = helper.absolutePos(new BlockPos(1, 1, 1));
        // Shifting block coordinates right by 4 gives chunk coordinates, which are then offset
        // from the test area. Players sit 4 chunks apart in X, so 20 players span chunkX to
        // chunkX+76.
        int chunkX = (base.getX() >> 4) + 40;
        int chunkZ = (base.getZ() >> 4) + 4;
        List<ServerPlayer> players = new ArrayList<>();
        List<ChunkPos> positions = new ArrayList<>();
        // Claim counts taken before claiming, so the final check compares against whatever these
        // deterministic identities already held rather than against zero.
        int[] baseline = new int[PLAYERS];
        // Single-element arrays let the tick lambda update these counters across ticks.
        int[] operation = new int[1];
        int[] serverTick = new int[1];
        long[] durations = new long[OPERATIONS];
        // Ceiling division gives one slot per server tick: 480,000 / 100 = 4,800 slots, and
        // 480,000 slots for one operation per tick.
        long[] batchDurations = new long[(OPERATIONS + operationsPerServerTick - 1) / operationsPerServerTick];
        long started = System.nanoTime();
        try {
            for (int i = 0; i < PLAYERS; i++) {
                ChunkPos position = new ChunkPos(chunkX + i * 4, chunkZ);
                ServerPlayer player = player(helper, i, position);
                baseline[i] = manager.count(player.getUUID());
                String status = manager.claimBatchStatus(player, List.of(position));
                if (!"claimed".equals(status)) {
                    throw new IllegalStateException("Claim " + i + ": " + status);
                }
                players.add(player);
                positions.add(position);
            }
        } catch (Throwable failure) {
            // Only identities already added to both lists are unclaimed here.
            cleanup(manager, players, positions);
            throw failure;
        }
        helper.onEachTick(() -> {
            // Once every operation has run, later ticks do nothing while the test finishes.
            if (operation[0] >= OPERATIONS) return;
            try {
                long batchStarted = System.nanoTime();
                serverTick[0]++;
                // A batch ends at the per-tick limit or when the total is reached, whichever comes
                // first.
                for (int step = 0; step < operationsPerServerTick && operation[0] < OPERATIONS; step++) {
                    long actionStarted = System.nanoTime();
                    // Pre-increment numbers operations from 1. With 20 players, operation 1 uses
                    // index 1, operation 20 uses index 0, and the visitor is the next index,
                    // wrapping to 0.
                    int current = ++operation[0];
                    int index = current % PLAYERS;
                    ChunkPos position = positions.get(index);
                    ServerPlayer owner = players.get(index);
                    ServerPlayer visitor = players.get((index + 1) % PLAYERS);
                    if (!manager.may(owner, level, position.x(), position.z(), ClaimPermission.BREAK)) {
                        throw new IllegalStateException("Owner lost break permission at tick " + current);
                    }
                    if (manager.may(visitor, level, position.x(), position.z(), ClaimPermission.BREAK)) {
                        throw new IllegalStateException("Visitor gained break permission at tick " + current);
                    }
                    // Every 100th operation rebuilds a player at a rotating index. For example,
                    // operation 300 rebuilds index 3. The rebuilt player must get the same UUID
                    // and still be allowed to break in its chunk.
                    if (current % 100 == 0) {
                        int replacementIndex = (current / 100) % PLAYERS;
                        ChunkPos replacementPosition = positions.get(replacementIndex);
                        ServerPlayer old = players.get(replacementIndex);
                        ServerPlayer replacement = player(helper, replacementIndex, replacementPosition);
                        if (!replacement.getUUID().equals(old.getUUID())
                                || !manager.may(replacement, level, replacementPosition.x(),
                                replacementPosition.z(), ClaimPermission.BREAK)) {
                            throw new IllegalStateException("Identity replacement lost ownership at tick " + current);
                        }
                        // The list is updated before the old entity is discarded, so later
                        // operations and cleanup use the live replacement.
                        players.set(replacementIndex, replacement);
                        old.discard();
                    }
                    // Every 200th operation unclaims and then reclaims one chunk. For example,
                    // operation 400 churns index 2, which checks that the chunk can be claimed
                    // again right after release.
                    if (current % 200 == 0) {
                        int churnIndex = (current / 200) % PLAYERS;
                        ChunkPos churnPosition = positions.get(churnIndex);
                        ServerPlayer churnOwner = players.get(churnIndex);
                        if (!"removed".equals(manager.unclaimBatchStatus(churnOwner, List.of(churnPosition)))) {
                            throw new IllegalStateException("Unclaim failed at tick " + current);
                        }
                        if (!"claimed".equals(manager.claimBatchStatus(churnOwner, List.of(churnPosition)))) {
                            throw new IllegalStateException("Reclaim failed at tick " + current);
                        }
                    }
                    // Operations are numbered from 1, so operation n is stored at slot n-1.
                    durations[current - 1] = System.nanoTime() - actionStarted;
                    if (current % 24_000 == 0) {
                        System.out.println("BETTER_CLAIM_PORT_STRESS_DAY " + (current / 24_000) + "/20");
                    }
                }
                batchDurations[serverTick[0] - 1] = System.nanoTime() - batchStarted;
                // Only the batch that reaches the total runs cleanup. It then checks that each
                // count has returned to its baseline and writes the report before succeeding.
                if (operation[0] == OPERATIONS) {
                    cleanup(manager, players, positions);
                    for (int i = 0; i < PLAYERS; i++) {
                        if (manager.count(players.get(i).getUUID()) != baseline[i]) {
                            throw new IllegalStateException("Claims remained after cleanup");
                        }
                    }
                    report(started, durations, batchDurations, serverTick[0], operationsPerServerTick,
                            Arrays.stream(baseline).sum());
                    helper.succeed();
                }
            } catch (Throwable failure) {
                // Cleanup runs before rethrowing so a failed tick does not leave claims behind for
                // the next run.
                cleanup(manager, players, positions);
                throw failure;
            }
        });
    }

    /**
     * Percentiles are read by index from sorted copies. With 480,000 actions, p95 is at index
     * 456,000 and p99 at 475,200. With 4,800 batches, batch p99 is at index 4,752. `serverTicks`
     * equals the batch array length at completion, so `serverTicks - 1` is the largest value.
     */
    private static void report(long started, long[] durations, long[] batchDurations, int serverTicks,
                               int operationsPerServerTick, int preexisting) {
        long[] sorted = durations.clone();
        Arrays.sort(sorted);
        long[] sortedBatches = batchDurations.clone();
        Arrays.sort(sortedBatches);
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", true);
        result.put("players", PLAYERS);
        result.put("preexisting_claims", preexisting);
        result.put("operation_equivalent_days", 20);
        result.put("server_ticks", serverTicks);
        result.put("operations_per_server_tick", operationsPerServerTick);
        result.put("operation_count", OPERATIONS);
        result.put("permission_checks", OPERATIONS * 2);
        result.put("identity_replacements", OPERATIONS / 100);
        result.put("claim_round_trips", OPERATIONS / 200);
        result.put("wall_seconds", (System.nanoTime() - started) / 1_000_000_000.0);
        result.put("action_ms_p50", sorted[OPERATIONS / 2] / 1_000_000.0);
        result.put("action_ms_p95", sorted[(int) (OPERATIONS * 0.95)] / 1_000_000.0);
        result.put("action_ms_p99", sorted[(int) (OPERATIONS * 0.99)] / 1_000_000.0);
        result.put("action_ms_max", sorted[sorted.length - 1] / 1_000_000.0);
        result.put("batch_ms_p99", sortedBatches[(int) (serverTicks * 0.99)] / 1_000_000.0);
        result.put("batch_ms_max", sortedBatches[serverTicks - 1] / 1_000_000.0);
        // 50 ms is one tick's budget at the standard 20 ticks per second.
        result.put("batches_over_50ms", Arrays.stream(sortedBatches)
                .filter(value -> value > 50_000_000L).count());
        result.put("scope", operationsPerServerTick == 1
                ? PLAYERS + " synthetic player identities over twenty Minecraft days of actual server ticks. "
                + "Identity replacement does not log players into the server or read player files. "
                + "Action and batch timings exclude full Minecraft ticks and are not directly comparable "
                + "with the NeoForge multiplayer endurance trace."
                : PLAYERS + " synthetic player identities and twenty-day-equivalent operation volume "
                + "batched into fewer actual server ticks. "
                + "Identity replacement does not log players into the server or read player files. "
                + "Action and batch timings exclude full Minecraft ticks and are not directly comparable "
                + "with the NeoForge multiplayer endurance trace.");
        try {
            // Relative names resolve against the working directory. A player count other than 20
            // is inserted into the name, so 50 players gives
            // `better-claim-port-stress-50-result.json`.
            String resultFile = operationsPerServerTick == 1
                    ? "better-claim-port-endurance-result.json" : "better-claim-port-stress-result.json";
            if (PLAYERS != 20) {
                resultFile = resultFile.replace("-result.json", "-" + PLAYERS + "-result.json");
            }
            Files.writeString(Path.of(resultFile),
                    new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * `nameUUIDFromBytes` builds a name-based UUID from the indexed string, so the same index
     * always yields the same UUID. This is what lets a replacement player keep ownership. Players
     * are placed at the chunk centre (+8.5) at height 90.
     */
    private static ServerPlayer player(GameTestHelper helper, int index, ChunkPos position) {
        UUID uuid = UUID.nameUUIDFromBytes(("better-claim-port-stress-" + index)
                .getBytes(StandardCharsets.UTF_8));
        ServerLevel level = helper.getLevel();
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(uuid, "ClaimTester" + index), ClientInformation.createDefault());
        player.setPos(position.getMinBlockX() + 8.5, 90, position.getMinBlockZ() + 8.5);
        return player;
    }

    private static void cleanup(ClaimManager manager, List<ServerPlayer> players, List<ChunkPos> positions) {
        // Bounding by the shorter list keeps partial setups safe to clean. Unclaim statuses are
        // ignored here because this is best-effort teardown.
        for (int i = 0; i < Math.min(players.size(), positions.size()); i++) {
            ServerPlayer player = players.get(i);
            manager.unclaimBatchStatus(player, List.of(positions.get(i)));
            player.discard();
        }
    }

    /**
     * Uses a fixed far-off chunk (23,000, 23,000) and three deterministic identities. XP cost,
     * claim delay and adjacency are turned off so claiming cannot fail on those rules, and the
     * previous values are restored in `finally` whatever the outcome.
     */
    private static void persistence(GameTestHelper helper, String phase) {
        ServerLevel level = helper.getLevel();
        ClaimManager manager = ClaimManager.get(level.getServer());
        ChunkPos position = new ChunkPos(23_000, 23_000);
        List<ChunkPos> positions = List.of(position);
        ServerPlayer owner = persistencePlayer(helper, "owner", "PersistOwner", position);
        ServerPlayer member = persistencePlayer(helper, "member", "PersistMember", position);
        ServerPlayer visitor = persistencePlayer(helper, "visitor", "PersistVisit", position);
        int previousCost = TelreRenConfig.XP_COST.get();
        int previousDelay = TelreRenConfig.CLAIM_DELAY.get();
        boolean previousAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        try {
            TelreRenConfig.XP_COST.set(0);
            TelreRenConfig.CLAIM_DELAY.set(0);
            TelreRenConfig.REQUIRE_ADJACENT.set(false);
            // The write phase first resets a leftover fixture owned by the same identity. It
            // refuses to proceed if a different owner holds the chunk.
            if ("write".equals(phase)) {
                ClaimEntry existing = manager.at(level, position.x(), position.z());
                if (existing != null) {
                    if (!existing.owner.equals(owner.getStringUUID())) {
                        throw new IllegalStateException("Another owner holds the persistence fixture");
                    }
                    String status = manager.unclaimBatchStatus(owner, positions);
                    if (!"removed".equals(status)) {
                        throw new IllegalStateException("Cannot reset previous persistence fixture: " + status);
                    }
                }
                String result = manager.claimBatchStatus(owner, positions);
                if (!"claimed".equals(result)) {
                    throw new IllegalStateException("Persistence claim: " + result);
                }
                ClaimEntry claim = manager.at(level, position.x(), position.z());
                // Grants the visitor role break rights and trusts the member. It then reads both
                // back, and on failure the message includes the command results and whether break
                // is configurable under server rules.
                String rightResult = manager.setRight(owner, claim, ClaimRole.VISITOR,
                        ClaimPermission.BREAK, true).getString();
                String trustResult = manager.trust(owner, claim, member, ClaimRole.MEMBER).getString();
                boolean visitorHasRight = claim.allows(visitor.getStringUUID(), ClaimRole.VISITOR,
                        ClaimPermission.BREAK);
                ClaimRole memberRole = manager.role(member, claim);
                if (!visitorHasRight || memberRole != ClaimRole.MEMBER) {
                    throw new IllegalStateException("Persistence fixture rights not established: right="
                            + rightResult + ", trust=" + trustResult + ", visitorMay=" + visitorHasRight
                            + ", role=" + memberRole + ", configurable="
                            + manager.serverRules().configurable(ClaimPermission.BREAK));
                }
                System.out.println("BETTER_CLAIM_PORT_PERSISTENCE_WRITE_PASSED");
            } else if ("verify".equals(phase)) {
                ClaimEntry claim = manager.at(level, position.x(), position.z());
                if (claim == null || !claim.owner.equals(owner.getStringUUID())) {
                    throw new IllegalStateException("Persisted claim or owner missing after JVM restart");
                }
                if (!claim.allows(visitor.getStringUUID(), ClaimRole.VISITOR, ClaimPermission.BREAK)
                        || manager.role(member, claim) != ClaimRole.MEMBER) {
                    throw new IllegalStateException("Persisted rights or member missing after JVM restart");
                }
                String status = manager.unclaimBatchStatus(owner, positions);
                if (!"removed".equals(status) || manager.at(level, position.x(), position.z()) != null) {
                    throw new IllegalStateException("Persistence fixture cleanup: " + status);
                }
                System.out.println("BETTER_CLAIM_PORT_PERSISTENCE_VERIFY_PASSED");
            } else {
                throw new IllegalArgumentException("Unknown persistence phase: " + phase);
            }
            helper.succeed();
        } finally {
            TelreRenConfig.XP_COST.set(previousCost);
            TelreRenConfig.CLAIM_DELAY.set(previousDelay);
            TelreRenConfig.REQUIRE_ADJACENT.set(previousAdjacent);
            owner.discard();
            member.discard();
            visitor.discard();
        }
    }

    /**
     * Does nothing unless the phase is "verify". The snapshot is read from a build folder one
     * level above the working directory and copied over the game test world's overworld claim
     * data, replacing any existing file.
     */
    public static void restorePersistenceSnapshot() {
        if (!"verify".equals(System.getProperty("telreren.portPersistencePhase", ""))) return;
        Path source = Path.of("..", "build", "persistence-snapshot", "claims.dat").toAbsolutePath().normalize();
        Path target = Path.of("gametestserver", "gametestworld", "dimensions", "minecraft", "overworld",
                "data", "better_claim", "claims.dat").toAbsolutePath().normalize();
        // A missing, non-regular or symbolic-link source fails before anything is copied.
        if (!Files.isRegularFile(source) || Files.isSymbolicLink(source)) {
            throw new IllegalStateException("Missing claim persistence snapshot: " + source);
        }
        try {
            Files.createDirectories(target.getParent());
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            System.out.println("BETTER_CLAIM_PORT_PERSISTENCE_SNAPSHOT_RESTORED");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * The UUID is derived only from the key, so the same role gets the same identity in the write
     * and verify runs, which is what the restored ownership check depends on.
     */
    private static ServerPlayer persistencePlayer(GameTestHelper helper, String key, String name, ChunkPos position) {
        UUID uuid = UUID.nameUUIDFromBytes(("better-claim-port-persistence-" + key)
                .getBytes(StandardCharsets.UTF_8));
        ServerLevel level = helper.getLevel();
        ServerPlayer player = new ServerPlayer(level.getServer(), level,
                new GameProfile(uuid, name), ClientInformation.createDefault());
        player.setPos(position.getMinBlockX() + 8.5, 90, position.getMinBlockZ() + 8.5);
        return player;
    }
}
