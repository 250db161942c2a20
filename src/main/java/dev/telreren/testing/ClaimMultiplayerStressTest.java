/*
 * Runs a scripted full-day multiplayer scenario for the claim system from a callback registered on
 * the helper, asserting every outcome as it goes. run builds a Day. Day.start joins synthetic
 * players that have recording connections and pays for their home reservations. Day.tick is then
 * called once per callback and fires scenario steps at fixed script ticks until tick 24,000, where
 * it checks cleanup. Day holds all shared state: the server's online collections reached by
 * reflection, player, home, claim and group lists aligned by player index, and the original
 * settings that close restores; report writes a JSON summary on success and failure.
 */
package dev.telreren.testing;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.JsonOps;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimXp;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.performance.QueuedLogins;
import dev.telreren.performance.TickWorkQueue;
import dev.telreren.protection.ClaimCombatProtection;
import dev.telreren.protection.ClaimProtectionHooks;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.impl.networking.server.ServerNetworkingImpl;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1642;
import net.minecraft.class_1667;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1923;
import net.minecraft.class_1934;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2653;
import net.minecraft.class_2658;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3204;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3228;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_3730;
import net.minecraft.class_3765;
import net.minecraft.class_3965;
import net.minecraft.class_4516;
import net.minecraft.class_7648;
import net.minecraft.class_8710;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.class_9129;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Full-day stress test driven by the real Minecraft server tick. */
public final class ClaimMultiplayerStressTest {
    /**
     * Starts the day, then gives the helper a callback that advances the script once per call. Any
     * throwable from start or from a scripted step is logged and written out as a failed report.
     * close then restores settings and removes test claims, and the throwable is rethrown so the
     * surrounding test fails.
     */
    static void run(class_4516 helper, int playerCount) {
        Day day = new Day(helper, playerCount);
        try {
            day.start();
            helper.method_36040(() -> {
                // Once close has run, after the normal end or a failure, later callbacks do
                // nothing, so restored settings are not touched again.
                if (day.closed) return;
                try {
                    day.tick();
                } catch (Throwable failure) {
                    ClaimMultiplayerStressTest.LOG.error("Forge full-day scenario failed", failure);
                    day.report(false, failure.toString());
                    day.close();
                    throw failure;
                }
            });
        } catch (Throwable failure) {
            ClaimMultiplayerStressTest.LOG.error("Forge full-day scenario failed", failure);
            day.report(false, failure.toString());
            day.close();
            throw failure;
        }
    }

    /**
     * Script length in ticks. tick() ends the scenario when its counter reaches this value and
     * also requires the world's game time to have advanced by exactly this much.
     */
    private static final int DAY = 24_000;
    private static final Logger LOG = LoggerFactory.getLogger(ClaimMultiplayerStressTest.class);

    /**
     * Server connection handler for synthetic players that counts outgoing packets instead of
     * writing them. It keeps a total, a count of one inventory-correction packet type, and custom
     * payloads grouped by payload class. Its network connection is bound to an embedded channel,
     * so no socket is involved.
     */
    static final class RecordingConnection extends class_3244 {
        // Hands the channel created in recordingChannel() over to the field initializer below.
        private static final ThreadLocal<EmbeddedChannel> PENDING = new ThreadLocal<>();
        long packets;
        long inventoryCorrections;
        final Map<Class<?>, Integer> payloads = new HashMap<>();
        boolean closed;
        /**
         * Field initializers run after the super constructor returns, so by then
         * recordingChannel(), evaluated as a super argument, has already stored the channel for
         * this thread.
         */
        final EmbeddedChannel embedded = PENDING.get();

        RecordingConnection(class_3222 player) {
            super(player.method_37908().method_8503(), recordingChannel(), player, new class_8792(player.method_7334(), 0, class_8791.method_53821(), false));
            // Clears the thread-local so the next connection built on this thread cannot pick up a
            // stale channel.
            PENDING.remove();
        }

        private static class_2535 recordingChannel() {
            // The connection is wrapped in the embedded channel, and that channel is kept so
            // closeRecording can release it.
            class_2535 connection = new class_2535(class_2598.field_11941);
            PENDING.set(new EmbeddedChannel(connection));
            return connection;
        }

        @Override
        public void method_14364(class_2596<?> packet) {
            // Every packet is counted, which lets verifyOffline show that a disconnected entity
            // stays silent by comparing this total with the value saved at logout.
            packets++;
            // placeAndBreak reads this counter before and after a denied placement to check that
            // the server resends inventory state.
            if (packet instanceof class_2653) inventoryCorrections++;
            if (packet instanceof class_2658 custom) payloads.merge(custom.comp_1646().getClass(), 1, Integer::sum);
        }

        /**
         * Packets sent with a listener go through the same counting path, so the totals include
         * them.
         */
        public void method_52391(class_2596<?> packet, class_7648 listener) { method_14364(packet); }

        /**
         * Reports the connection as open until closeRecording runs.
         */
        public boolean method_48106() { return !closed; }

        void closeRecording() {
            // The networking addon's disconnect runs on every call, before the guard; only the
            // channel release and the closed flag are limited to the first call.
            ServerNetworkingImpl.getAddon(this).handleDisconnect();
            if (closed) return;
            closed = true;
            embedded.finishAndReleaseAll();
        }
    }

    /**
     * One scenario run. players, homes, claims and groups share the player index, so claims.get(i)
     * is the home claim of players.get(i) and groups.get(i) is the group inside it. offline maps a
     * player index to the session saved at logout until rejoinDue restores it. online and
     * onlineByUuid are the server's own collections, changed directly to join and remove players.
     */
    static final class Day {
        /**
         * Snapshot taken at logout: the removed entity, the script tick at which it rejoins, its
         * XP, a copy of every inventory slot for comparison after reload, whether it left straight
         * after combat, and its packet count so later sends to the old entity can be detected.
         */
        record OfflineSession(class_3222 previous, int rejoinAt, long xp, List<class_1799> inventory, boolean combat, long packets) {}
        final class_4516 h; final class_3218 level; final ClaimManager manager; final ClaimSavedData data;
        /**
         * adminIndex is always the last index. cycle changes the identity seed in createPlayer,
         * and standalone decides whether tick() writes the report and makes the final helper call
         * at day end.
         */
        final int playerCount; final int adminIndex; final int cycle; final boolean standalone;
        final boolean preparedLifecycle = false;
        final Set<Integer> queuedRejoins = new HashSet<>();
        final Map<Integer, Integer> refundChecks = new HashMap<>();
        final List<RecordingConnection> connections = new ArrayList<>();
        final Map<Integer, OfflineSession> offline = new HashMap<>();
        final List<class_3222> players = new ArrayList<>();
        final List<class_1923> homes = new ArrayList<>();
        final List<ClaimEntry> claims = new ArrayList<>();
        final List<String> groups = new ArrayList<>();
        /**
         * A TreeMap keeps counter names sorted in the JSON report; "assertions" is incremented by
         * every check.
         */
        final Map<String, Long> counts = new TreeMap<>();
        /**
         * One wall-clock sample per hundredth script tick. Each covers the whole tick() body on
         * the ticks where ordinaryRound runs, and report derives percentiles from these samples.
         */
        final List<Double> actionMillis = new ArrayList<>();
        final ClaimSafetySettings originalSafety = ClaimSafetySettings.current();
        final ClaimServerRules originalRules;
        final boolean originalServerPvp;
        /**
         * First-seen value of each config key changed during the run, kept in insertion order and
         * written back in close; putIfAbsent in config keeps a key that is switched twice, such as
         * CLAIM_PAYMENT, at its pre-test value.
         */
        final Map<TelreRenConfig.ConfigSpec.ConfigValue<?>, Object> originalConfig = new LinkedHashMap<>();
        /**
         * Fixed seed, so the shuffled action order and the race contenders repeat from run to run.
         */
        final Random random = new Random(260_926L);
        final long started = System.nanoTime();
        List<class_3222> online; Map<UUID, class_3222> onlineByUuid;
        /**
         * minOnline starts at the largest int so the first tick's population replaces it.
         */
        int tick; int request; int rounds; int peakClaims; int baselineClaims; int minOnline = Integer.MAX_VALUE; int allOfflineTicks;
        long startedWorldTime; long startedGameTime;
        boolean closed; class_1923 serverHome; ClaimEntry serverClaim;

        Day(class_4516 helper, int playerCount) { this(helper, playerCount, 0, true); }
        Day(class_4516 helper, int playerCount, int cycle, boolean standalone) {
            // adminIndex is playerCount - 1, so a five-player run has its admin at index 4.
            this.cycle = cycle; this.standalone = standalone; this.playerCount = playerCount; this.adminIndex = playerCount - 1; this.h = helper; this.level = h.method_35943();
            this.manager = ClaimManager.get(level.method_8503());
            // Reads the saved-data entry that holds the claims, so the test can read and restore
            // server rules and count claims directly.
            this.data = level.method_8503().method_30002().method_17983().method_17924(ClaimSavedData.FACTORY, "better_claim_claims");
            this.originalRules = data.serverRules();
            this.originalServerPvp = level.method_8503().method_3852();
            // Number of claims that existed before the run; the day-end checks require the total
            // to fall back to this number.
            this.baselineClaims = data.claims().size();
        }

        /**
         * Every assertion is counted, and its message is prefixed with the script tick so a
         * failure names the step that broke.
         */
        void check(boolean ok, String message) { increment("assertions"); h.method_46226(ok, "Day tick " + tick + ": " + message); }
        void increment(String counter) { counts.merge(counter, 1L, Long::sum); }
        <T> void config(TelreRenConfig.ConfigSpec.ConfigValue<T> key, T value) { originalConfig.putIfAbsent(key, key.get()); key.set(value); }

        /**
         * Prepares the run before any tick. It reaches the player list's private players list and
         * UUID map by reflection so joins and logouts can be simulated without a client. It sets
         * every claim setting the script's arithmetic depends on, then joins each player. Costs: a
         * claim is 10 XP or 2 of the configured item, a loader is 7 XP, and the limit is 70
         * claims. Each player gets 5,000 XP, so a paid home reservation leaves 4,990 and the later
         * loader leaves 4,983.
         */
        @SuppressWarnings("unchecked")
        void start() {
            // Changes the server-level setting captured as originalServerPvp; close writes the
            // original value back.
            level.method_8503().method_3815(true);
            try {
                // The fields are looked up by name. A missing field becomes an
                // IllegalStateException, which run reports as a failure.
                Field field = class_3324.class.getDeclaredField("players"); field.setAccessible(true);
                online = (List<class_3222>) field.get(level.method_8503().method_3760());
                Field byUuid = class_3324.class.getDeclaredField("playersByUUID"); byUuid.setAccessible(true);
                onlineByUuid = (Map<UUID, class_3222>) byUuid.get(level.method_8503().method_3760());
            } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); }
            config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP); config(TelreRenConfig.XP_COST, 10);
            config(TelreRenConfig.CLAIM_ITEM, "minecraft:emerald"); config(TelreRenConfig.CLAIM_ITEM_COST, 2);
            config(TelreRenConfig.MAX_CLAIMS, 70); config(TelreRenConfig.CLAIM_RADIUS, 10); config(TelreRenConfig.REQUIRE_ADJACENT, false); config(TelreRenConfig.ADMIN_BYPASS, false);
            config(TelreRenConfig.CHUNK_LOADING, true); config(TelreRenConfig.SERVER_CHUNK_LOADING, true); config(TelreRenConfig.MAX_LOADERS, 2); config(TelreRenConfig.MAX_SERVER_LOADERS, 0);
            config(TelreRenConfig.LOADER_PAYMENT, ClaimPayment.Mode.XP); config(TelreRenConfig.LOADER_XP_COST, 7);
            // Resets server rules to factory defaults for the run; originalRules, captured in the
            // constructor, is restored in close.
            data.serverRules(ClaimServerRules.factoryDefaults()); new ClaimSafetySettings(3, 2, 3).apply();
            class_2338 originBlock = h.method_36052(new class_2338(1, 1, 1));
            // Shifting block coordinates right by 4 gives chunk coordinates; for example, block x
            // 37 falls in chunk 2.
            class_1923 origin = new class_1923(originBlock.method_10263() >> 4, originBlock.method_10260() >> 4);
            for (int i = 0; i < playerCount; i++) {
                class_3222 p = createPlayer(i); players.add(p);
                // Homes sit 12 chunks apart along x and four chunks in from the origin chunk on
                // both axes. The 8-wide bulk area and the spare chunks at z - 2 and z - 4
                // therefore never reach a neighbour's land. Example: with origin chunk (0,0),
                // player 2 gets home (28,4).
                class_1923 home = new class_1923(origin.field_9181 + 4 + i * 12, origin.field_9180 + 4); homes.add(home);
                // Joining adds the player to both online collections, places it at the centre of
                // the home chunk (chunk * 16 + 8) and adds the entity to the world before any
                // claim request is made.
                Runnable join = () -> { online.add(p); onlineByUuid.put(p.method_5667(), p); p.method_5814(home.field_9181 * 16 + 8.0, 90.0, home.field_9180 * 16 + 8.0); level.method_18213(p); p.method_7255(5_000);
                    String status = action(p, ClaimActionPayload.Action.CLAIM, List.of(home));
                    // A reservation charges 10 XP at once but creates no claim yet, so the count
                    // stays 0. setupBases checks at tick 100 that it completed without a second
                    // charge.
                    check(status.equals("reserved"), p.method_7334().getName() + " starts a paid reservation: " + status); check(ClaimXp.balance(p) == 4_990 && manager.count(p.method_5667()) == 0, "Payment precedes protection");
                };
                join.run();
            }
            // Game time is captured last. tick() ignores callbacks while game time still equals
            // this value, so script tick 1 is the first later server tick.
            startedWorldTime = level.method_8532(); startedGameTime = level.method_8510(); ClaimMultiplayerStressTest.LOG.info("BETTER_CLAIM_MULTIPLAYER_DAY_STARTED: seed=260926, players={}, actual_server_ticks={}", playerCount, DAY);
        }

        /**
         * Builds a player whose UUID is derived from its name, plus a cycle suffix when cycle is
         * non-zero. Recreating index i in restoreSession therefore gives the same UUID and finds
         * the saved data. adminIndex is named Admin, indices 0 to 3 get fixed names, and the rest
         * are PlayerN with N = index + 1. Each call adds a new recording connection to
         * connections.
         */
        class_3222 createPlayer(int index) {
            boolean admin = index == adminIndex;
            String name = admin ? "Admin" : (index < 4 ? List.of("Alex", "Steve", "Robin", "Sam").get(index) : "Player" + (index + 1));
            var p = new class_3222(level.method_8503(), level, new GameProfile(UUID.nameUUIDFromBytes(("better-claim-day-" + name + (cycle == 0 ? "" : "-cycle-" + cycle)).getBytes(StandardCharsets.UTF_8)), name), class_8791.method_53821()) {
                // Permission query: the admin passes at any level; other players pass only at
                // level 0 or below.
                @Override public boolean method_5687(int level) { return admin || level <= 0; }
            }; connections.add(new RecordingConnection(p)); p.method_7336(class_1934.field_9215); p.method_5875(true); return p;
        }

        /**
         * Floor block at offset (4, 4) inside the home chunk, at y 89. Example: home (28,4) gives
         * floor (452, 89, 68). move then puts the player 2.5 blocks further along x, still inside
         * the home chunk.
         */
        class_2338 floor(int player) { class_1923 c = homes.get(player); return new class_2338(c.field_9181 * 16 + 4, 89, c.field_9180 * 16 + 4); }
        /**
         * Clears motion and sets two values back to 20 before each action, so earlier hits or
         * drains cannot change later results.
         */
        void move(class_3222 p, class_2338 near) { p.method_5814(near.method_10263() + 2.5, near.method_10264() + 1.0, near.method_10260() + 0.5); p.method_18799(class_243.field_1353); p.method_6033(20.0F); p.method_7344().method_7580(20); }
        void home(int player) { move(players.get(player), floor(player)); }
        String action(class_3222 p, ClaimActionPayload.Action action, List<class_1923> chunks) { return action(p, action, chunks, false); }
        /**
         * Sends one claim request through ClaimNetwork.process with a fresh request id, the
         * player's current chunk, the target chunks and the level's dimension id; server marks it
         * as a request for server land. Replies are collected synchronously, and the status of the
         * first ClaimResultPayload is returned. If there is no such reply, orElseThrow fails the
         * run.
         */
        String action(class_3222 p, ClaimActionPayload.Action action, List<class_1923> chunks, boolean server) {
            ArrayList<class_8710> replies = new ArrayList<>(); ClaimActionPayload payload = new ClaimActionPayload(action, p.method_31476().field_9181, p.method_31476().field_9180, chunks.stream().map(c -> new ClaimActionPayload.Chunk(c.field_9181, c.field_9180)).toList(), ++request).inDimension(level.method_27983().method_29177().toString()).forServer(server);
            ClaimNetwork.process(p, payload, replies::add); increment("claim_requests"); return replies.stream().filter(ClaimResultPayload.class::isInstance).map(ClaimResultPayload.class::cast).map(ClaimResultPayload::status).findFirst().orElseThrow();
        }

        /**
         * Same pattern for area-policy requests, addressed by the claim's dimension, coordinates
         * and area. It returns the first reply; an empty reply list throws.
         */
        ClaimPolicySnapshotPayload policy(class_3222 p, ClaimEntry c, ClaimPolicyActionPayload.Action action, String subject, String key, String value) {
            ArrayList<ClaimPolicySnapshotPayload> replies = new ArrayList<>(); ClaimPolicyNetwork.process(p, new ClaimPolicyActionPayload(++request, action, c.dimension, c.x, c.z, c.area, subject, key, value), replies::add); increment("policy_requests"); return replies.getFirst();
        }

        /**
         * A policy call that must come back with status "updated".
         */
        void updated(class_3222 p, ClaimEntry c, ClaimPolicyActionPayload.Action action, String subject, String key, String value) { ClaimPolicySnapshotPayload response = policy(p, c, action, subject, key, value); check(response.status().equals("updated"), action + "/" + key + ": " + response.status()); }

        /**
         * Advances the script one step. Steps fire at fixed script ticks, and their order in this
         * method matters when they share a tick. ordinaryRound runs before the PvP changes at
         * 9,000, 12,000 and 14,000, which is why expectedPvp treats 9,000 and 14,000 as still on
         * and 12,000 as still off.
         */
        void tick() {
            if (level.method_8510() == startedGameTime) return;
            // Returning players are restored first so the rest of the tick sees them online.
            tick++; long before = System.nanoTime(); rejoinDue();
            // Each online test player's own tick method is called directly, before any scripted
            // step.
            for (int i = 0; i < playerCount; i++) if (online.contains(players.get(i))) players.get(i).method_14226();
            if (tick == 100) setupBases();
            // ordinaryRound runs every 100 ticks from tick 200, so round r falls on tick 100 + 100
            // * r.
            if (tick > 100 && tick % 100 == 0) ordinaryRound();
            if (tick == 1_000) sameChunkRace();
            if (tick == 1_100) finishRace();
            if (tick == 2_000) bulkReservations();
            if (tick == 2_100) checkBulk();
            if (tick == 3_000) itemPayments();
            if (tick == 3_080) finishItems();
            if (tick == 4_000) logoutRefund();
            // Player loaders are paused at 5,000 and resumed at 5,500, with a check 100 ticks
            // after each switch.
            if (tick == 5_000) config(TelreRenConfig.CHUNK_LOADING, false);
            if (tick == 5_100) verifyLoaders(false);
            if (tick == 5_500) config(TelreRenConfig.CHUNK_LOADING, true);
            if (tick == 5_600) verifyLoaders(true);
            // PvP timeline: owners enable area PvP at 6,000. It is still off one tick later
            // because of the announced delay and is on by 6,100. It is disabled at 9,000 the same
            // way. The admin then forces ALLOW at 12,000 and DENY at 14,000, and hands control
            // back with OWNER at 16,000, where the owners' last choice (off) applies.
            if (tick == 6_000) setPvp(true);
            if (tick == 6_001) checkPvp(false);
            if (tick == 6_100) checkPvp(true);
            if (tick == 6_500) combatReservations();
            if (tick == 9_000) setPvp(false);
            if (tick == 9_001) checkPvp(true);
            if (tick == 9_100) checkPvp(false);
            if (tick == 12_000) forcePvp(ClaimServerRules.Mode.ALLOW);
            if (tick == 12_001) checkPvp(true);
            if (tick == 14_000) forcePvp(ClaimServerRules.Mode.DENY);
            if (tick == 14_001) checkPvp(false);
            if (tick == 16_000) forcePvp(ClaimServerRules.Mode.OWNER);
            if (tick == 16_001) checkPvp(false);
            if (tick == 17_000) burstRequests();
            if (tick == 18_000) persistence();
            // Logout and reconnect churn runs only in the twenty-player variant; the smaller run
            // simulates reconnects in logoutRefund instead.
            if (playerCount == 20) churn();
            minOnline = Math.min(minOnline, online.size()); if (online.isEmpty()) allOfflineTicks++;
            // Offline sessions are checked every 20 ticks rather than on every tick.
            if (tick % 20 == 0 && !offline.isEmpty()) verifyOffline();
            peakClaims = Math.max(peakClaims, data.claims().size());
            if (tick % 3_000 == 0) ClaimMultiplayerStressTest.LOG.info("BETTER_CLAIM_DAY_PROGRESS: tick={}, rounds={}, assertions={}, claims={}", tick, rounds, counts.get("assertions"), data.claims().size());
            // Sampling only on multiples of 100 gives 240 samples over a 24,000-tick day.
            if (tick % 100 == 0) actionMillis.add((System.nanoTime() - before) / 1_000_000.0);
            if (tick == DAY) {
                // Day-end checks: every player is back, game time advanced by exactly DAY, no
                // reservations are pending, loaders are active, PvP is off and claims still
                // round-trip. close then removes the test land, and the final checks confirm that
                // no claim, loader or ticket is left.
                check(offline.isEmpty() && online.size() == playerCount && level.method_18456().size() == playerCount, "All players return without duplicate or ghost entities");
                check(level.method_8510() - startedGameTime == DAY, "Exactly one full day of world ticks must have elapsed");
                check(players.stream().noneMatch(manager.safety()::pending), "No unfinished reservations at day end");
                verifyLoaders(true); checkPvp(false); persistence(); close();
                check(players.stream().allMatch(p -> manager.count(p.method_5667()) == 0 && manager.loaderCount(p.method_5667()) == 0), "Cleanup releases every player claim and loader");
                check(data.claims().size() == baselineClaims && claims.stream().noneMatch(this::ticket) && !ticket(serverClaim), "No test claims or loader tickets remain");
                // Only a standalone run writes its own report and makes the final helper call.
                if (standalone) { report(true, ""); h.method_36036(); }
            }
        }

        /**
         * Runs at tick 100, after the reservations made in start have completed. For each player
         * it confirms the home claim exists with no extra charge and names it. It creates a
         * Builders group and adds the next player (index i + 1, wrapping) to it. It starts a paid
         * loader (4,990 - 7 = 4,983) and checks that the member cannot take the loader over. The
         * admin then creates server land three chunks lower in z than its home.
         */
        void setupBases() {
            for (int i = 0; i < playerCount; i++) { class_3222 owner = players.get(i);
                home(i); class_1923 at = homes.get(i); ClaimEntry c = manager.at(level, at.field_9181, at.field_9180);
                check(c != null, "Reservation completes on the real server clock"); claims.add(c); check(ClaimXp.balance(owner) == 4_990, "Completion does not double-charge"); manager.setName(owner, c, "Base " + owner.method_7334().getName());
                // The claim has only one group, so the first group's id is the Builders group;
                // this keeps groups.get(i) aligned with claims.get(i).
                updated(owner, c, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Builders"); groups.add(c.policy.groups().getFirst().id());
                class_3222 member = players.get((i + 1) % playerCount); updated(owner, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER, groups.get(i), "", member.method_7334().getName());
                check(action(owner, ClaimActionPayload.Action.LOAD, List.of(at)).equals("loading_started"), "Owner starts a loader"); check(ClaimXp.balance(owner) == 4_983, "Loader uses its independent XP cost"); move(member, floor(i));
                check(action(member, ClaimActionPayload.Action.LOAD, List.of(at)).equals("not_owner"), "Visitor cannot steal loader ownership");
            }
            class_3222 admin = players.get(adminIndex); serverHome = new class_1923(homes.get(adminIndex).field_9181, homes.get(adminIndex).field_9180 - 3); long xp = ClaimXp.balance(admin);
            // With the server flag the claim is created at once ("claimed", not "reserved"). Like
            // the server loader, it costs no XP.
            check(action(admin, ClaimActionPayload.Action.CLAIM, List.of(serverHome), true).equals("claimed"), "Admin creates server land immediately"); check(action(admin, ClaimActionPayload.Action.LOAD, List.of(serverHome), true).equals("loading_started"), "Server loader starts free"); check(ClaimXp.balance(admin) == xp, "Server land and loaders are free"); serverClaim = manager.at(level, serverHome.field_9181, serverHome.field_9180); check(serverClaim.isServerClaim(), "Server identity is stored");
        }

        /**
         * Each round sets the visitor's access by rounds % 4. Mode 0 grants the group rights. Mode
         * 1 denies them with no person override. Mode 2 denies the group but grants the visitor
         * personally. Mode 3 trusts the visitor as a member and leaves both layers on inherit.
         * Only mode 1 should deny, so allowed = mode != 1; the first round, at tick 200, is mode
         * 1. Players are processed in a seeded shuffled order.
         */
        void ordinaryRound() {
            rounds++; ArrayList<Integer> order = new ArrayList<>(IntStream.range(0, playerCount).boxed().toList()); Collections.shuffle(order, random);
            for (int i : order) {
                // The visitor is always the next index, the group member added in setupBases; the
                // pair is skipped when either player is offline.
                if (offline.containsKey(i) || offline.containsKey((i + 1) % playerCount)) continue;
                class_3222 owner = players.get(i), visitor = players.get((i + 1) % playerCount); ClaimEntry c = claims.get(i); class_2338 pos = floor(i); int mode = rounds % 4;
                try (var phase = ClaimTestProfiler.action("rights", tick)) {
                    if (mode == 3) manager.trust(owner, c, visitor, ClaimRole.MEMBER); else manager.untrust(owner, c, visitor.method_5667());
                    for (String key : List.of("place", "break", "chests", "doors")) {
                        updated(owner, c, ClaimPolicyActionPayload.Action.GROUP_RIGHT, groups.get(i), key, mode == 0 ? "true" : mode == 3 ? "inherit" : "false");
                        updated(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, visitor.method_5667().toString(), key, mode == 2 ? "true" : "inherit");
                    }
                }
                boolean allowed = mode != 1;
                try (var phase = ClaimTestProfiler.action("build_owner", tick)) { placeAndBreak(owner, pos, true); }
                try (var phase = ClaimTestProfiler.action("build_visitor", tick)) { placeAndBreak(visitor, pos, allowed); }
                try (var phase = ClaimTestProfiler.action("chest", tick)) { chest(visitor, pos.method_10089(4), allowed); }
                try (var phase = ClaimTestProfiler.action("door", tick)) { door(visitor, pos.method_10089(6).method_10084(), allowed); }
                // The stranger at index i + 2 is neither owner nor group member; it must be
                // refused edits and see only the empty policy.
                try (var phase = ClaimTestProfiler.action("foreign_policy", tick)) { class_3222 stranger = players.get((i + 2) % playerCount);
                    if (!offline.containsKey((i + 2) % playerCount)) {
                    check(policy(stranger, c, ClaimPolicyActionPayload.Action.RULE, "", "raids", "true").status().equals("not_owner"), "Foreign policy edits denied");
                    check(policy(stranger, c, ClaimPolicyActionPayload.Action.GET, "", "", "").policy().equals(ClaimPolicy.EMPTY), "Foreign policy details stay private");
                }
                }
                try (var phase = ClaimTestProfiler.action("map_roundtrip", tick)) { snapshot(owner, c); }
            }
            // Every fifth round also checks PvP against the timeline and toggles one base's
            // environment rules. The base rotates with rounds / 5, and the rules are turned on
            // only when rounds is a multiple of 10. Example: round 15 tests base 3 with rules off,
            // and round 10 tests base 2 with rules on.
            if (rounds % 5 == 0) {
                checkPvp(expectedPvp()); int base = (rounds / 5) % playerCount; if (!offline.containsKey(base)) environment(base, rounds % 10 == 0);
            }
            // Every player still online goes back home, so the next step starts from known
            // positions.
            for (int i = 0; i < playerCount; i++) if (!offline.containsKey(i)) home(i);
        }

        /**
         * Sets a fixed block at pos, clears the block above, and places from the player's hand
         * onto the top face through the game-mode use path. The hand alternates with round parity,
         * and the stack holds 1 item on rounds divisible by 3 and 64 otherwise, so both hands and
         * the last-item case are covered. An allowed placement must create the expected block and
         * leave amount - 1 (64 to 63, or 1 to 0). A denied placement must leave the count
         * unchanged and trigger an inventory-correction packet.
         */
        void placeAndBreak(class_3222 p, class_2338 pos, boolean allowed) {
            move(p, pos); level.method_8501(pos, class_2246.field_10340.method_9564()); level.method_8501(pos.method_10084(), class_2246.field_10124.method_9564());
            class_1268 hand = rounds % 2 == 0 ? class_1268.field_5808 : class_1268.field_5810; int amount = rounds % 3 == 0 ? 1 : 64; p.method_6122(hand, new class_1799(class_1802.field_20412, amount));
            class_1799 stack = p.method_5998(hand); RecordingConnection connection = (RecordingConnection) p.field_13987; long corrections = connection.inventoryCorrections;
            class_1269 result = p.field_13974.method_14262(p, level, stack, hand, new class_3965(class_243.method_24953(pos).method_1031(0.0, 0.5, 0.0), class_2350.field_11036, pos, false));
            // The stack is read through the reference taken before the call, so its count shows
            // what the server actually consumed.
            increment(allowed ? "placements_allowed" : "placements_denied"); check(result.method_23665() == allowed && level.method_8320(pos.method_10084()).method_27852(allowed ? class_2246.field_10445 : class_2246.field_10124) && stack.method_7947() == amount - (allowed ? 1 : 0), "Actual placement and exact stack count: " + p.method_7334().getName());
            if (!allowed) check(connection.inventoryCorrections > corrections, "Rejected placement repairs the predicted inventory");
            // The break half sets the expected block no matter what the placement did and holds a
            // different item in the main hand, so breaking is judged on permission alone.
            level.method_8501(pos.method_10084(), class_2246.field_10445.method_9564()); p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8377)); boolean broken = p.field_13974.method_14266(pos.method_10084());
            increment(allowed ? "breaks_allowed" : "breaks_denied"); check(broken == allowed && level.method_8320(pos.method_10084()).method_26215() == allowed, "Actual block destruction respects current permission: player=" + p.method_7334().getName() + ", allowed=" + allowed + ", result=" + broken + ", air=" + level.method_8320(pos.method_10084()).method_26215() + ", may=" + manager.may(p, level, pos.method_10263()>>4, pos.method_10260()>>4, ClaimPermission.BREAK));
            // Clears the spot so the next call starts from the same layout.
            level.method_8501(pos.method_10084(), class_2246.field_10124.method_9564());
        }

        /**
         * Places a container block at pos and uses it while the player is empty-handed. A menu
         * other than the player's default one counts as opened. The menu is closed beforehand so a
         * leftover one cannot pass the check, and closed again afterwards.
         */
        void chest(class_3222 p, class_2338 pos, boolean allowed) {
            move(p, pos); p.method_7346(); p.method_6122(class_1268.field_5808, class_1799.field_8037); level.method_8501(pos, class_2246.field_10034.method_9564()); level.method_8501(pos.method_10084(), class_2246.field_10124.method_9564());
            p.field_13974.method_14262(p, level, class_1799.field_8037, class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false)); check((p.field_7512 != p.field_7498) == allowed, "Actual chest menu authorization"); increment(allowed ? "containers_allowed" : "containers_denied"); p.method_7346();
        }

        /**
         * Builds a two-part door on a solid block, with the boolean property set to false, and
         * uses its lower half. The property must read true afterwards only when use is allowed.
         */
        void door(class_3222 p, class_2338 pos, boolean allowed) {
            move(p, pos.method_10074()); p.method_6122(class_1268.field_5808, class_1799.field_8037); level.method_8501(pos.method_10074(), class_2246.field_10340.method_9564());
            class_2680 state = class_2246.field_10149.method_9564().method_11657(class_2323.field_10945, false); level.method_8652(pos, state.method_11657(class_2323.field_10946, class_2756.field_12607), 2); level.method_8652(pos.method_10084(), state.method_11657(class_2323.field_10946, class_2756.field_12609), 2);
            p.field_13974.method_14262(p, level, class_1799.field_8037, class_1268.field_5808, new class_3965(class_243.method_24953(pos), class_2350.field_11043, pos, false)); check(level.method_8320(pos).method_11654(class_2323.field_10945) == allowed, "Actual door use follows role/group/person changes"); increment(allowed ? "doors_allowed" : "doors_denied");
        }

        /**
         * Requests the live map snapshot around the claim and checks that the own cell carries its
         * name. It then encodes the snapshot with the payload's stream codec into a fresh buffer,
         * adds the encoded size to map_bytes, and requires decoding to give an equal payload. The
         * buffer is released in finally even when a check throws.
         */
        void snapshot(class_3222 p, ClaimEntry c) {
            ArrayList<class_8710> replies = new ArrayList<>(); ClaimNetwork.process(p, new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, c.x, c.z, List.of(), ++request).inDimension(c.dimension), replies::add);
            ClaimSnapshotPayload map = replies.stream().filter(ClaimSnapshotPayload.class::isInstance).map(ClaimSnapshotPayload.class::cast).findFirst().orElseThrow();
            check(map.claims().stream().anyMatch(cell -> cell.x() == c.x && cell.z() == c.z && cell.name().equals(c.name)), "Live map reflects own area");
            class_9129 wire = new class_9129(Unpooled.buffer(), level.method_30349()); try { ClaimSnapshotPayload.STREAM_CODEC.encode(wire, map); counts.merge("map_bytes", (long) wire.readableBytes(), Long::sum); check(ClaimSnapshotPayload.STREAM_CODEC.decode(wire).equals(map), "Map survives actual codec"); } finally { wire.release(); } increment("map_snapshots");
        }

        /**
         * Chunk at a z offset from player i's home. Offsets -2 and -4 are kept free for
         * single-chunk reservations, and the admin's server land uses -3.
         */
        class_1923 spare(int i, int z) { class_1923 c = homes.get(i); return new class_1923(c.field_9181, c.field_9180 + z); }
        /**
         * At tick 1,000 every player, in shuffled order and standing on player 0's floor, requests
         * the same free chunk within one tick. The first must get "reserved" and pay 10 XP. Each
         * later contender must see "chunk_reserved" and keep its balance.
         */
        void sameChunkRace() { class_1923 target = spare(0, -2); ArrayList<class_3222> contenders = new ArrayList<>(players); Collections.shuffle(contenders, random);
            for (int i = 0; i < contenders.size(); i++) { class_3222 p = contenders.get(i); move(p, floor(0)); long xp = ClaimXp.balance(p); check(action(p, ClaimActionPayload.Action.CLAIM, List.of(target)).equals(i == 0 ? "reserved" : "chunk_reserved"), "One winner for same-tick competing reservations"); check(ClaimXp.balance(p) == xp - (i == 0 ? 10 : 0), "Losing contenders are not charged"); }
        }

        /**
         * At tick 1,100 the reservation has become a claim. Its owner UUID string identifies the
         * winner, who removes it so the chunk is free again for itemPayments.
         */
        void finishRace() { class_1923 target = spare(0, -2); ClaimEntry c = manager.at(level, target.field_9181, target.field_9180); check(c != null, "Race winner becomes owner"); class_3222 winner = players.stream().filter(p -> p.method_5667().toString().equals(c.owner)).findFirst().orElseThrow(); move(winner, floor(0)); check(action(winner, ClaimActionPayload.Action.UNCLAIM, List.of(target)).equals("removed"), "Race claim can be removed"); }

        /**
         * An 8 by 8 block of 64 chunks at x offsets 0 to 7 and z offsets 1 to 8 from home, inside
         * the 12-chunk spacing between homes.
         */
        List<class_1923> bulk(int i) { ArrayList<class_1923> chunks = new ArrayList<>(); class_1923 at = homes.get(i); for (int x = 0; x < 8; x++) for (int z = 1; z <= 8; z++) chunks.add(new class_1923(at.field_9181 + x, at.field_9180 + z)); return chunks; }
        void bulkReservations() { for (int i = 0; i < playerCount; i++) {
                home(i);
                // 64 chunks at 10 XP each are prepaid as 640 XP in one request.
                class_3222 p = players.get(i); long xp = ClaimXp.balance(p); check(action(p, ClaimActionPayload.Action.CLAIM, bulk(i)).equals("reserved"), "64-chunk batch accepted for each player in one tick"); check(manager.safety().pendingChunks(p) == 64 && ClaimXp.balance(p) == xp - 640, "Bulk prepayment and capacity recorded");
                // The limit counts pending chunks: 1 home + 64 pending + 6 more = 71, which is
                // over the limit of 70. "limit" is therefore expected even though none of the 64
                // chunks is a claim yet.
                ArrayList<class_1923> extra = new ArrayList<>(); for (int j = 0; j < 6; j++) extra.add(new class_1923(homes.get(i).field_9181 + j, homes.get(i).field_9180 - 2)); check(action(p, ClaimActionPayload.Action.CLAIM, extra).equals("limit"), "Pending chunks count toward shared limit");
            }
        }
        /**
         * Each player now owns 65 claims (home + 64) with nothing pending; peakClaims is set to
         * the current total here.
         */
        void checkBulk() { for (int i = 0; i < playerCount; i++) check(manager.count(players.get(i).method_5667()) == 65 && !manager.safety().pending(players.get(i)), "Every 64-chunk batch finishes without partial claims"); peakClaims = data.claims().size(); }
        /**
         * Switches payment to items at 2 per chunk. With 1 item in slot 9 the request fails with
         * "items" and leaves the item in place. After 3 more go into the offhand (4 in total) the
         * request succeeds and 2 remain, so payment can draw from both places.
         */
        void itemPayments() { config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.ITEM); for (int i = 0; i < playerCount; i++) {
                class_3222 p = players.get(i);
                home(i);
                p.method_31548().method_5448(); p.method_31548().method_5447(9, new class_1799(class_1802.field_8687, 1)); check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -2))).equals("items"), "Insufficient item balance rejects reservation"); check(p.method_31548().method_5438(9).method_7947() == 1, "Rejected payment leaves items intact"); p.method_6122(class_1268.field_5810, new class_1799(class_1802.field_8687, 3)); check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -2))).equals("reserved"), "Item payment can span inventory and offhand"); check(emeralds(p) == 2, "Exactly two emeralds prepaid");
            }
        }
        /**
         * Sums matching items over slots 0 to 35 and slot 40; loop index 36 is mapped to slot 40.
         */
        int emeralds(class_3222 p) { int total = 0; for (int i = 0; i <= 36; i++) { class_1799 s = p.method_31548().method_5438(i == 36 ? 40 : i); if (s.method_31574(class_1802.field_8687)) total += s.method_7947(); } return total; }
        /**
         * At tick 3,080 each spare(i, -2) reservation has become a claim and the balance is still
         * 2, so completion did not charge again. Payment then goes back to XP.
         */
        void finishItems() { for (int i = 0; i < playerCount; i++) check(manager.at(level, spare(i, -2).field_9181, spare(i, -2).field_9180) != null && emeralds(players.get(i)) == 2, "Item-funded completion is not charged twice"); config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP); }

        /**
         * Twenty-player runs use real logouts through paidLogout and rejoin at tick 4,080. Smaller
         * runs only drop the player from the online collections and run payment recovery twice.
         * The 10-XP reservation must then be cancelled and refunded exactly once before the player
         * is added back.
         */
        void logoutRefund() { if (playerCount == 20) { for (int i = 0; i < playerCount; i++) paidLogout(i, 4_080); return; } for (int i = 0; i < playerCount; i++) {
                class_3222 p = players.get(i);
                home(i); long xp = ClaimXp.balance(p); check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("reserved"), "Reconnect scenario reserves land"); online.remove(p); onlineByUuid.remove(p.method_5667()); manager.safety().recoverPayments(p); manager.safety().recoverPayments(p); check(!manager.safety().pending(p) && ClaimXp.balance(p) == xp, "Logout and repeated recovery refund exactly once"); online.add(p); onlineByUuid.put(p.method_5667(), p); increment("simulated_reconnects");
            }
        }

        /**
         * Copies every slot's stack, so later changes to the live inventory cannot alter the saved
         * expectation.
         */
        List<class_1799> inventory(class_3222 p) { return IntStream.range(0, p.method_31548().method_5439()).mapToObj(slot -> p.method_31548().method_5438(slot).method_7972()).toList(); }
        /**
         * Compares slot by slot with the item equality helper, after checking that the slot count
         * matches.
         */
        void sameInventory(class_3222 p, List<class_1799> expected) { check(expected.size() == p.method_31548().method_5439(), "Persisted inventory has every slot"); for (int slot = 0; slot < expected.size(); slot++) check(class_1799.method_7973(expected.get(slot), p.method_31548().method_5438(slot)), "Reconnect preserves item, components and count in slot " + slot); }
        /**
         * Precondition: player i is online. The menu and the recording connection are closed
         * before the player list removes the player, so the session stores the packet count taken
         * after closing; verifyOffline requires that count not to grow. The checks require the
         * entity to be removed, gone from the UUID lookup, and to have no reservation left.
         */
        void disconnect(int i, int rejoinAt, boolean combat) { check(!offline.containsKey(i), "Only an online player may disconnect"); class_3222 p = players.get(i); p.method_7346(); RecordingConnection connection = (RecordingConnection) p.field_13987; connection.closeRecording(); level.method_8503().method_3760().method_14611(p); offline.put(i, new OfflineSession(p, rejoinAt, ClaimXp.balance(p), inventory(p), combat, connection.packets)); check(p.method_31481() && !online.contains(p) && level.method_8503().method_3760().method_14602(p.method_5667()) == null, "Logout removes the player from world and UUID lookup"); check(!manager.safety().pending(p), "Logout cancels unfinished claims"); increment("logouts"); }
        /**
         * Reserves spare(i, -4) for 10 XP, then logs out for real. The refund must already be back
         * when disconnect saves the session, so the stored XP includes it and the reservation
         * never becomes a claim.
         */
        void paidLogout(int i, int rejoinAt) { home(i); class_3222 p = players.get(i);
            long xp = ClaimXp.balance(p); check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("reserved"), "Reserve before going offline"); check(ClaimXp.balance(p) == xp - 10, "Reservation immediately charges exactly ten XP"); disconnect(i, rejoinAt, false); check(ClaimXp.balance(p) == xp, "Real logout refunds XP exactly once before saving"); increment("logout_xp_refunds");
        }

        /**
         * Iterates a copy of the keys because restoreSession removes entries from offline. A
         * session rejoins on the first tick where rejoinAt <= tick.
         */
        void rejoinDue() {
            for (int i : List.copyOf(offline.keySet())) {
                OfflineSession session = offline.get(i);
                if (session.rejoinAt() > tick) continue;
                restoreSession(i, session);
            }
        }

        /**
         * Reaches the server's login work queue through the QueuedLogins cast; only close uses it.
         */
        TickWorkQueue loginQueue() { return ((QueuedLogins) level.method_8503()).telreRen$logins(); }

        /**
         * Reconnects a player with a fresh entity. createPlayer(i) gives the same UUID, the player
         * list loads its saved data, the entity replaces players[i] and joins the world, and
         * payment recovery runs. XP and every inventory slot must match the session, and repeated
         * recovery must change nothing. All 66 claims must survive: home, 64 bulk chunks and the
         * item-paid spare. The player must still belong to the group in the previous index's
         * claim, where setupBases added it.
         */
        void restoreSession(int i, OfflineSession session) {
            class_3222 p = createPlayer(i);
            class_3324 playerList = level.method_8503().method_3760();
            Optional<class_2487> saved = playerList.method_14600(p);
            check(saved.isPresent(), "Vanilla player data exists on disk after logout");
            players.set(i, p); online.add(p); onlineByUuid.put(p.method_5667(), p); level.method_18213(p); manager.safety().recoverPayments(p); offline.remove(i);
            check(p != session.previous() && p.method_5667().equals(session.previous().method_5667()) && session.previous().method_31481(), "Reconnect creates a new entity with the saved identity"); check(ClaimXp.balance(p) == session.xp(), "Saved XP is neither lost nor refunded twice"); sameInventory(p, session.inventory()); manager.safety().recoverPayments(p); manager.safety().recoverPayments(p); check(ClaimXp.balance(p) == session.xp(), "Repeated login recovery cannot duplicate XP"); sameInventory(p, session.inventory()); ClaimEntry own = claims.get(i), shared = claims.get((i + playerCount - 1) % playerCount); check(own.owner.equals(p.method_5667().toString()) && manager.count(p.method_5667()) == 66, "Ownership and all claims survive reconnect"); check(shared.policy.person(p.method_5667().toString()).groups().contains(groups.get((i + playerCount - 1) % playerCount)), "Group assignment survives replacement of the player entity"); check(policy(p, own, ClaimPolicyActionPayload.Action.GET, "", "", "").policy().equals(own.policy), "Reconnected owner can access the saved area policy");
            // A session marked as combat must still carry the combat lock after reload, and a
            // claim on the spare chunk is refused as "combat_locked" at no cost.
            if (session.combat()) { check(manager.safety().combatSeconds(p) > 0, "Quick reconnect preserves combat lock"); home(i); check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("combat_locked"), "Relogging cannot bypass combat claim prevention"); check(ClaimXp.balance(p) == session.xp(), "Rejected post-combat claim costs nothing"); increment("combat_reconnects"); }
            increment("fresh_entity_reconnects"); increment("player_data_disk_loads");
        }

        /**
         * The server's and the world's population counts must agree. For each offline player: the
         * old entity received no packets since logout, its land stays at 66 claims with nothing
         * pending, the cancelled spare(i, -4) never became a claim, and the loader keeps its
         * ticket. When someone is online, the first online player who is neither the owner nor its
         * group member tries to build there and must be denied.
         */
        void verifyOffline() {
            check(online.size() == playerCount - offline.size() && level.method_18456().size() == online.size(), "Server and world agree on online population");
            for (var entry : offline.entrySet()) { int i = entry.getKey(); var session = entry.getValue(); ClaimEntry c = claims.get(i);
                check(((RecordingConnection) session.previous().field_13987).packets == session.packets(), "Old disconnected entity receives no new packets");
                check(manager.count(session.previous().method_5667()) == 66 && !manager.safety().pending(session.previous()), "Offline owner's land remains protected without completing cancelled reservations"); check(manager.at(level, spare(i, -4).field_9181, spare(i, -4).field_9180) == null, "Cancelled reservation never turns into an offline claim");
                check(manager.chunkLoading().active(c) && ticket(c), "Offline owner's loader retains its simulation ticket");
                if (!online.isEmpty()) {
                    Optional<class_3222> stranger = online.stream().filter(p -> !p.method_5667().toString().equals(c.owner)
                            && !p.method_5667().toString().equals(players.get((i + 1) % playerCount).method_5667().toString())).findFirst();
                    if (stranger.isPresent()) { placeAndBreak(stranger.get(), floor(i), false); increment("offline_owner_protection_probes"); }
                } }
            // The server loader must stay active even when every player is offline, as after the
            // logout at tick 22,500.
            check(manager.chunkLoading().active(serverClaim) && ticket(serverClaim), "Server chunkloader also remains active on an empty server");
            increment("offline_state_checks");
        }

        /**
         * Two of the claim item carrying a custom name, so getting back the exact stack shows the
         * refund kept its components and not just its count.
         */
        class_1799 refundItems() { class_1799 stack = new class_1799(class_1802.field_8687, 2); stack.method_57379(class_9334.field_49631, class_2561.method_43470("Reserved emeralds")); return stack; }

        /**
         * Twenty-player only. At tick 6,250 paired players fight and then all log out flagged as
         * combat, returning at 6,255. At 18,050 each player pays for a reservation with the named
         * items, fills every slot and logs out, so the refund cannot be delivered. From 18,170 to
         * 18,189 slot 9 is freed, and at 18,190 the named stack must have arrived exactly once.
         * Staggered waves and a full-server logout follow.
         */
        void churn() {
            if (tick == 6_250) {
                // i + 1 stays in range because this runs only with 20 players; the pairs are
                // (0,1), (2,3) and so on.
                for (int i = 0; i < playerCount; i += 2) {
                    class_3222 a = players.get(i), b = players.get(i + 1);
                    move(a, floor(i));
                    move(b, floor(i).method_10078());
                    // The callback must not return the failing constant; this puts both sides in
                    // combat before the logout.
                    check(AttackEntityCallback.EVENT.invoker().interact(a, level, class_1268.field_5808, b, null) != class_1269.field_5814, "Combat before disconnect is permitted");
                }
                // Everyone rejoins five ticks later, so restoreSession can check that the combat
                // lock survived the reload.
                for (int i = 0; i < playerCount; i++) disconnect(i, 6_255, true);
            }

            if (tick == 18_050) {
                config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.ITEM);
                for (int i = 0; i < playerCount; i++) {
                    home(i);
                    class_3222 p = players.get(i);
                    p.method_31548().method_5448();
                    p.method_31548().method_5447(9, refundItems());
                    check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("reserved"), "Named items fund the reservation before logout");
                    check(emeralds(p) == 0, "Item deposit charged exactly once");
                    // Fills all 36 main slots and slot 40 with full stacks of another item,
                    // leaving no room for the refund.
                    for (int slot = 0; slot < 36; slot++) p.method_31548().method_5447(slot, new class_1799(class_1802.field_20391, 64));
                    p.method_31548().method_5447(40, new class_1799(class_1802.field_20391, 64));
                    disconnect(i, 18_150, false);
                    // After logout the refund is not in the inventory; with no free space it is
                    // expected to stay pending.
                    check(emeralds(p) == 0, "Full inventory leaves refund in persistent storage");
                }
                config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP);
            }
            // From tick 18,170, slot 9 is cleared on each tick until items appear there, which
            // makes room for the pending refund on the reconnected entity.
            if (tick >= 18_170 && tick < 18_190) for (class_3222 p : players) {
                if (tick == 18_170) check(emeralds(p) == 0, "A full inventory keeps the saved refund pending after reconnect");
                if (emeralds(p) == 0) p.method_31548().method_5447(9, class_1799.field_8037);
            }
            // At tick 18,190 slot 9 must hold exactly the named stack and the total must be 2.
            if (tick == 18_190) for (class_3222 p : players) {
                check(class_1799.method_7973(p.method_31548().method_5438(9), refundItems()) && emeralds(p) == 2, "Saved refund returns the exact named items when space becomes available");
                // Repeated recovery must not duplicate the already-delivered refund.
                manager.safety().recoverPayments(p); manager.safety().recoverPayments(p); check(emeralds(p) == 2, "Repeated item recovery cannot duplicate a delivered refund"); increment("persisted_item_refunds");
            }
            // Eight waves every 400 ticks from 19,020 to 21,820. Wave w logs out the players with
            // i % 4 == w % 4, and each returns 180 ticks later, well before the next wave.
            // Example: wave 1 at 19,420 logs out players 1, 5, 9, 13 and 17, who rejoin at 19,600.
            if (tick >= 19_020 && tick <= 21_820 && (tick - 19_020) % 400 == 0) {
                int wave = (tick - 19_020) / 400;
                for (int i = 0; i < playerCount; i++) {
                    if (i % 4 == wave % 4) paidLogout(i, tick + 180);
                }
                increment("staggered_logout_waves");
            }
            // At tick 22,500 everyone logs out and rejoins at 22,900. churn runs before the
            // population count in tick(), so ticks 22,500 to 22,899 add 400 to allOfflineTicks.
            if (tick == 22_500) {
                for (int i = 0; i < playerCount; i++) paidLogout(i, 22_900);
            }
        }

        /**
         * Every claim keeps its force-load flag, while its active state and a real ticket must
         * both match enabled; the server loader must stay active either way.
         */
        void verifyLoaders(boolean enabled) { for (ClaimEntry c : claims) { check(c.forceLoaded() && manager.chunkLoading().active(c) == enabled && ticket(c) == enabled, "Player loader pause/resume controls actual tickets"); } check(serverClaim.forceLoaded() && manager.chunkLoading().active(serverClaim) && ticket(serverClaim), "Server loader survives player-loader switch"); }
        /**
         * Walks the chunk source's private chunk map to its distance manager and then to the
         * ticket map keyed by packed chunk position. It returns true when any ticket for the
         * claim's chunk has a type whose name contains "forced" or "better_claim_loader_active". A
         * chunk with no ticket list gives false, and reflection failures become
         * IllegalStateException.
         */
        boolean ticket(ClaimEntry c) { try { class_3215 source = level.method_14178(); Field chunkMapField = source.getClass().getDeclaredField("chunkMap"); chunkMapField.setAccessible(true); Object map = chunkMapField.get(source); Method distance = map.getClass().getDeclaredMethod("getDistanceManager"); distance.setAccessible(true); Object manager = distance.invoke(map); Field tickets = class_3204.class.getDeclaredField("tickets"); tickets.setAccessible(true); Object entries = ((Long2ObjectMap<?>) tickets.get(manager)).get(new class_1923(c.x, c.z).method_8324()); if (entries == null) return false; for (var entry : (Iterable<?>) entries) { String type = ((class_3228<?>) entry).method_14281().toString(); if (type.contains("forced") || type.contains("better_claim_loader_active")) return true; } return false; } catch (ReflectiveOperationException ex) { throw new IllegalStateException(ex); } }
        /**
         * Owner PvP changes are delayed, so each owner's request must answer "pvp_pending" instead
         * of taking effect.
         */
        void setPvp(boolean enabled) { for (int i = 0; i < playerCount; i++) check(policy(players.get(i), claims.get(i), ClaimPolicyActionPayload.Action.RULE, "", "pvp", Boolean.toString(enabled)).status().equals("pvp_pending"), "Owner PvP changes start their announced delay"); }
        /**
         * PvP is on from 6,100 through 9,000 and from 12,001 through 14,000. The boundaries follow
         * the step order in tick(), where ordinaryRound runs before the PvP changes that share its
         * tick.
         */
        boolean expectedPvp() { return (tick >= 6_100 && tick <= 9_000) || (tick > 12_000 && tick <= 14_000); }
        /**
         * For each online owner and its next-index guest standing side by side in the owner's
         * claim, both directions are tested: the combat-permission query, then one melee hit and
         * one arrow-sourced hit of 3.0. Health is set to 20 and two per-hit counters are cleared
         * before each hit, so a hit counts only if health drops below 20.
         */
        void checkPvp(boolean allowed) { for (int i = 0; i < playerCount; i++) {
            if (offline.containsKey(i) || offline.containsKey((i + 1) % playerCount)) continue;
            class_3222 owner = players.get(i);
            class_3222 guest = players.get((i + 1) % playerCount);
            class_2338 at = floor(i);
            move(owner, at);
            move(guest, at.method_10078());
            for (var pair : List.of(List.of(owner, guest), List.of(guest, owner))) {
                class_3222 attacker = pair.get(0), target = pair.get(1);
                check(ClaimCombatProtection.mayFight(attacker, target, attacker) == allowed, "Melee permission must be symmetric");
                for (boolean projectile : List.of(false, true)) {
                    class_1667 arrow = class_1299.field_6122.method_5883(level); arrow.method_7432(attacker);
                    class_1282 source = projectile ? level.method_48963().method_48803(arrow, attacker) : level.method_48963().method_48802(attacker);
                    target.field_6008 = 0; target.field_6235 = 0; target.method_6033(20.0F);
                    target.method_5643(source, 3.0F);
                    check((target.method_6032() < 20.0F) == allowed, "Real " + (projectile ? "projectile" : "melee") + " damage follows area/server PvP both ways");
                    increment(allowed ? "pvp_damage_allowed" : "pvp_damage_denied");
                    target.method_6033(20.0F);
                }
            }
        } }

        /**
         * At tick 6,500 player 0 attacks player 1. While in combat, player 0 must be refused a new
         * claim and the removal of its home. A request that sets PvP for the visitor role alone
         * must be rejected as "pvp_area_only".
         */
        void combatReservations() { class_3222 a = players.get(0), b = players.get(1); move(a, floor(0)); move(b, floor(0).method_10078()); check(AttackEntityCallback.EVENT.invoker().interact(a, level, class_1268.field_5808, b, null) != class_1269.field_5814, "A permitted fight starts"); check(action(a, ClaimActionPayload.Action.CLAIM, List.of(spare(0, -4))).equals("combat_locked"), "Fighting cannot reserve a safe haven"); check(action(a, ClaimActionPayload.Action.UNCLAIM, List.of(homes.get(0))).equals("combat_locked"), "Fighting cannot remove protection"); check(policy(a, claims.get(0), ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", "pvp", "false").status().equals("pvp_area_only"), "Forged one-sided PvP request is rejected"); }
        /**
         * The admin sets the server PvP rule to mode. For ALLOW and DENY, every owner's attempt to
         * set the opposite value ("false" under ALLOW, "true" under DENY) must come back
         * "rule_locked", the admin's own land included. OWNER is not probed here.
         */
        void forcePvp(ClaimServerRules.Mode mode) { check(manager.setServerRule(players.get(adminIndex), ClaimRule.PVP, new ClaimServerRules.Setting(false, mode)), "Admin PvP policy update"); if (mode != ClaimServerRules.Mode.OWNER) for (int i = 0; i < playerCount; i++) check(policy(players.get(i), claims.get(i), ClaimPolicyActionPayload.Action.RULE, "", "pvp", mode == ClaimServerRules.Mode.ALLOW ? "false" : "true").status().equals("rule_locked"), "Every owner must obey fixed PvP, including admin-owned land"); }
        /**
         * Sets the two explosion rules, natural hostile spawning and raids to enabled at a spot
         * inside player i's claim, and checks that the protection hooks read both explosion rules.
         * It tries a spawn there with a fixed spawn reason and requires the mob to exist in the
         * world only when enabled. It then drives a raid and, when disabled, requires it to be
         * stopped. The mob and the raid are cleaned up either way.
         */
        void environment(int i, boolean enabled) { class_3222 p = players.get(i); ClaimEntry c = claims.get(i); class_2338 pos = floor(i).method_10069(8, 1, 8); move(p, pos); for (String key : List.of("explosion_blocks", "explosion_players", "natural_hostile", "raids")) updated(p, c, ClaimPolicyActionPayload.Action.RULE, "", key, Boolean.toString(enabled)); check(ClaimProtectionHooks.rule(level, pos, ClaimRule.EXPLOSION_BLOCKS) == enabled && ClaimProtectionHooks.rule(level, pos, ClaimRule.EXPLOSION_PLAYERS) == enabled, "Fabric explosion filtering resolves independent block/player rules"); class_1642 mob = class_1299.field_6051.method_47821(level, pos, class_3730.field_16459); check((mob != null && level.method_8469(mob.method_5628()) == mob) == enabled, "Real natural spawn responds to current rule"); if (mob != null) mob.method_31472(); class_3765 raid = new class_3765(1, level, pos); raid.method_16509(); if (!enabled) check(raid.method_20022(), "Disabled raids stop"); raid.method_16506(); increment("environment_rounds"); }
        /**
         * Sends 250 policy GETs per player through the receive entry point and counts the replies.
         * Exactly 12 per player must arrive, independent of the other players' traffic.
         */
        void burstRequests() { for (int i = 0; i < playerCount; i++) { class_3222 p = players.get(i); ClaimEntry c = claims.get(i); int[] replies = {0}; for (int n = 0; n < 250; n++) ClaimPolicyNetwork.receive(p, new ClaimPolicyActionPayload(++request, ClaimPolicyActionPayload.Action.GET, c.dimension, c.x, c.z, c.area, "", "", ""), result -> replies[0]++); check(replies[0] == 12, "Each player has an independent bounded policy request budget"); counts.merge("burst_requests", 250L, Long::sum); } }
        /**
         * Encodes every saved claim to JSON with the claim codec and parses it back; getOrThrow
         * fails the run on any codec error. Each player's home claim is matched by dimension and
         * chunk and must keep its policy, owner, name and loader flag.
         */
        void persistence() { List<JsonElement> saved = data.claims().values().stream().map(c -> ClaimEntry.CODEC.encodeStart(JsonOps.INSTANCE, c).getOrThrow()).toList(); List<ClaimEntry> decoded = saved.stream().map(json -> ClaimEntry.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow()).toList(); check(decoded.size() == data.claims().size(), "All concurrent claims serialize"); for (int i = 0; i < playerCount; i++) { ClaimEntry c = claims.get(i), copy = decoded.stream().filter(x -> x.dimension.equals(c.dimension) && x.x == c.x && x.z == c.z).findFirst().orElseThrow(); check(copy.policy.equals(c.policy) && copy.owner.equals(c.owner) && copy.name.equals(c.name) && copy.forceLoaded() == c.forceLoaded(), "Saved names, owners, groups, permissions and loaders round trip"); } increment("persistence_round_trips"); }

        /**
         * Runs only once, guarded by closed. It cancels reservations and applies zero safety
         * settings. It unclaims each claim that has a test owner, with server claims going through
         * the admin, after moving the owner onto it. It then removes the players and closes every
         * recorded connection, including those of replaced entities. Last, it restores PvP, rules,
         * safety settings and config, then refreshes chunk loading.
         */
        @SuppressWarnings("unchecked")
        void close() {
            if (closed) return;
            closed = true;
            for (var player : players) loginQueue().remove(player);
            for (var session : offline.values()) loginQueue().remove(session);
            for (class_3222 p : players) manager.safety().cancel(p, "reservation_cancel"); new ClaimSafetySettings(0, 0, 0).apply();
            // Iterates a copy because unclaiming changes data.claims(); a claim whose owner
            // matches no test player is skipped.
            for (ClaimEntry c : List.copyOf(data.claims().values())) { class_3222 owner = c.isServerClaim() ? players.get(adminIndex) : players.stream().filter(p -> p.method_5667().toString().equals(c.owner)).findFirst().orElse(null); if (owner == null) continue; owner.method_5814(c.x * 16 + 8.0, 90.0, c.z * 16 + 8.0); manager.unclaimBatchStatus(owner, List.of(new class_1923(c.x, c.z))); }
            for (class_3222 p : players) if (online != null && online.contains(p)) level.method_8503().method_3760().method_14611(p); else if (!p.method_31481()) p.method_31472(); connections.forEach(RecordingConnection::closeRecording); level.method_8503().method_3815(originalServerPvp); data.serverRules(originalRules); originalSafety.apply(); originalConfig.forEach((key,value) -> ((TelreRenConfig.ConfigSpec.ConfigValue<Object>) key).set(value)); manager.chunkLoading().refresh();
        }

        /**
         * Sorts the per-100-tick samples for percentiles: p50 is at index size / 2 and p95 at
         * (int)((size - 1) * 0.95), so 240 samples give indices 120 and 227. The JSON goes to
         * twenty-player-result.json or five-player-result.json, replacing any earlier file, and a
         * write failure throws UncheckedIOException.
         */
        void report(boolean success, String failure) {
            List<Double> timings = actionMillis.stream().sorted().toList();
            LinkedHashMap<String,Object> result = new LinkedHashMap<>();
            // world_ticks and day_time_delta measure game time and day time against the values
            // taken at the end of start.
            result.put("success", success); result.put("failure", failure); result.put("seed", 260_926); result.put("players", playerCount); result.put("script_ticks", tick); result.put("world_ticks", level.method_8510() - startedGameTime); result.put("minimum_online_players", minOnline); result.put("all_players_offline_ticks", allOfflineTicks); result.put("day_time_delta", level.method_8532()-startedWorldTime); result.put("rounds", rounds); result.put("peak_claims", peakClaims); result.put("wall_seconds", (System.nanoTime()-started)/1_000_000_000.0); result.put("counts", counts); result.put("packets_recorded", connections.stream().mapToLong(c->c.packets).sum()); result.put("action_batch_ms_p50", timings.isEmpty()?0.0:timings.get(timings.size()/2)); result.put("action_batch_ms_p95", timings.isEmpty()?0.0:timings.get((int)((timings.size()-1)*.95))); result.put("action_batch_ms_max", timings.isEmpty()?0.0:timings.getLast());
            result.put("scope", "Scripted server player entities; real server ticks, gameMode placement/breaking/container and damage paths; recorded embedded connections, no networked clients or Forge payload negotiation. Twenty-player run uses vanilla logout saves and fresh entities loaded from player data on disk. Batch times include the harness, not full tick times.");
            try { Files.writeString(Path.of(playerCount == 20 ? "twenty-player-result.json" : "five-player-result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(result)); } catch (IOException ex) { throw new UncheckedIOException(ex); }
            ClaimMultiplayerStressTest.LOG.info("BETTER_CLAIM_MULTIPLAYER_DAY_{}: players={}, ticks={}, rounds={}, assertions={}, peakClaims={}", success ? "PASSED" : "FAILED", playerCount, tick, rounds, counts.get("assertions"), peakClaims);
        }
    }
}
