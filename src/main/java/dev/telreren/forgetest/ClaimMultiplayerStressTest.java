/*
 * Runs a scripted day of 24,000 server ticks in which several simulated players exercise the claim
 * system on a live game-test server, checking each result as it goes. `run` builds a `Day`, calls
 * `start` to set configuration and join the players, then registers a per-tick callback that
 * advances `Day.tick` and dispatches each scripted phase on its fixed tick number. All phases
 * share `Day`'s lists, indexed by player number: players, home chunks, home claims and group ids.
 * Each player's network connection is a `RecordingConnection` that only counts outgoing packets.
 * On success or failure, `close` removes test claims and restores configuration, and `report`
 * writes a JSON summary.
 */
package dev.telreren.forgetest;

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

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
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

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ExplosionEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ClaimMultiplayerStressTest {
    /**
     * Length of the script in ticks; at this tick, `Day.tick` checks that the world clock advanced
     * by exactly this amount and then tears the scenario down.
     */
    private static final int DAY = 24_000;
    private static final Logger LOG = LoggerFactory.getLogger(ClaimMultiplayerStressTest.class);

    /**
     * `start` can throw before the tick callback exists, so the outer catch and the catch inside
     * the callback both do the same work: log, write a failed report, close (which restores
     * config), then rethrow so the game test itself fails.
     */
    static void run(GameTestHelper helper, int playerCount) {
        Day day = new Day(helper, playerCount);
        try {
            day.start();
            helper.onEachTick(() -> {
                // Once `close` has run, after success or after a failure, later ticks of the game
                // test do nothing.
                if (day.closed) return;
                try {
                    day.tick();
                } catch (Throwable failure) {
                    LOG.error("Forge full-day scenario failed", failure);
                    day.report(false, failure.toString());
                    day.close();
                    throw failure;
                }
            });
        } catch (Throwable failure) {
            LOG.error("Forge full-day scenario failed", failure);
            day.report(false, failure.toString());
            day.close();
            throw failure;
        }
    }

    /**
     * Server play listener whose `send` only tallies packets, so scripted players can be driven
     * through real server code paths. `inventoryCorrections` lets `placeAndBreak` prove that a
     * rejected placement resynchronised the client inventory, and `payloads` counts custom
     * payloads by class.
     */
    static final class RecordingConnection extends ServerGamePacketListenerImpl {
        long packets;
        long inventoryCorrections;
        final Map<Class<?>, Integer> payloads = new HashMap<>();
        boolean closed;

        RecordingConnection(ServerPlayer player) {
            super(player.level().getServer(), recordingChannel(), player,
                    new CommonListenerCookie(player.getGameProfile(), 0, ClientInformation.createDefault(), false));
        }

        /**
         * Installs the connection as a handler of an in-memory Netty channel instead of a socket;
         * `closeRecording` later casts that channel back to `EmbeddedChannel` to release it.
         */
        private static Connection recordingChannel() {
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(connection);
            return connection;
        }

        /**
         * Counts without forwarding, so no packet ever reaches the embedded channel; `packets` is
         * compared before and after logout to prove an old entity stays silent.
         */
        @Override
        public void send(Packet<?> packet) {
            packets++;
            if (packet instanceof ClientboundSetPlayerInventoryPacket) inventoryCorrections++;
            if (packet instanceof ClientboundCustomPayloadPacket wrapper) {
                payloads.merge(wrapper.payload().getClass(), 1, Integer::sum);
            }
        }

        /**
         * Sends through the one-argument path so every packet is counted once; the listener is
         * never invoked.
         */
        public void send(Packet<?> packet, ChannelFutureListener listener) {
            send(packet);
        }

        /**
         * Reports the listener as closed after `closeRecording`.
         */
        public boolean isAcceptingMessages() {
            return !closed;
        }

        /**
         * Runs only once, because both `disconnect` and `close` call it; `finishAndReleaseAll`
         * closes the embedded channel and releases anything it buffered.
         */
        void closeRecording() {
            if (closed) return;
            closed = true;
            ((EmbeddedChannel) getConnection().channel()).finishAndReleaseAll();
        }
    }

    /**
     * Holds the whole scenario's state. Lists such as `players`, `homes`, `claims` and `groups`
     * are indexed by player number, and each player's "visitor" is the next index, wrapping
     * around. When `preparedLifecycle` is set, initial joins and rejoins go through the server's
     * login work queue and a `PrepareSpawnTask`; otherwise they run inline on the current tick.
     */
    static final class Day {
        final GameTestHelper h;
        final ServerLevel level;
        final ClaimManager manager;
        final ClaimSavedData data;
        final int playerCount;
        /**
         * The last player is the administrator: it receives gamemaster permissions and creates the
         * free server claim.
         */
        final int adminIndex;
        final int cycle;
        final boolean standalone;
        /**
         * Read from a JVM system property, which is false when the property is absent.
         */
        final boolean preparedLifecycle = Boolean.getBoolean("telreren.prepareStressTerrain");
        /**
         * Indices whose rejoin has already been offered to the login queue, so `rejoinDue` offers
         * each session only once while it waits.
         */
        final Set<Integer> queuedRejoins = new HashSet<>();
        /**
         * One spawn-preparation task per rejoining index, reused across ticks until it is ready.
         */
        final Map<Integer, PrepareSpawnTask> rejoinPreparations = new HashMap<>();
        /**
         * Player index mapped to the tick at which the prepared-lifecycle item-refund check
         * starts.
         */
        final Map<Integer, Integer> refundChecks = new HashMap<>();
        final List<RecordingConnection> connections = new ArrayList<>();
        /**
         * Players currently logged out, keyed by index; an index is online exactly when it is
         * absent here.
         */
        final Map<Integer, OfflineSession> offline = new HashMap<>();
        /**
         * Current entity for each index; `restoreSession` replaces the entry with a fresh entity
         * after each reconnect.
         */
        final List<ServerPlayer> players = new ArrayList<>();
        final List<ChunkPos> homes = new ArrayList<>();
        /**
         * Home-chunk claim per index, filled in `setupBases` at tick 100.
         */
        final List<ClaimEntry> claims = new ArrayList<>();
        final List<String> groups = new ArrayList<>();
        /**
         * Sorted by key so the report lists counters alphabetically.
         */
        final Map<String, Long> counts = new TreeMap<>();
        /**
         * Milliseconds of harness work, sampled once every 100 ticks for the percentile figures in
         * `report`.
         */
        final List<Double> actionMillis = new ArrayList<>();
        final ClaimSafetySettings originalSafety = ClaimSafetySettings.current();
        final ClaimServerRules originalRules;
        /**
         * Original values of every config key changed by `config`, in first-touch order, restored
         * by `close`.
         */
        final Map<ForgeConfigSpec.ConfigValue<?>, Object> originalConfig = new LinkedHashMap<>();
        /**
         * Fixed seed, so the shuffles in rounds and the race repeat the same order on every run.
         */
        final Random random = new Random(26_0926);
        final long started = System.nanoTime();
        /**
         * Live references to the player list's private collections, obtained in `start` and edited
         * directly to simulate joins and leaves.
         */
        List<ServerPlayer> online;
        Map<UUID, ServerPlayer> onlineByUuid;
        /**
         * Counts only ticks after the start tick; scripted phases are keyed on this value, not on
         * world time.
         */
        int tick;
        /**
         * Monotonic id shared by every claim, snapshot and policy request.
         */
        int request;
        int rounds;
        int peakClaims;
        int baselineClaims;
        /**
         * Starts at the maximum so the first `Math.min` records the real online count.
         */
        int minOnline = Integer.MAX_VALUE;
        int allOfflineTicks;
        long startedWorldTime;
        long startedGameTime;
        boolean closed;
        ChunkPos serverHome;
        ClaimEntry serverClaim;

        Day(GameTestHelper helper, int playerCount) {
            this(helper, playerCount, 0, true);
        }

        /**
         * A non-standalone `Day` skips the final report and success; `cycle` gives every UUID a
         * suffix so repeated days use distinct identities.
         */
        Day(GameTestHelper helper, int playerCount, int cycle, boolean standalone) {
            this.cycle = cycle;
            this.standalone = standalone;
            this.playerCount = playerCount;
            this.adminIndex = playerCount - 1;
            this.h = helper;
            this.level = h.getLevel();
            this.manager = ClaimManager.get(level.getServer());
            // Claims live in the overworld's saved data regardless of which level the test runs
            // in.
            this.data = level.getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
            this.originalRules = data.serverRules();
            // Claims already present before the test; at the end, the total must return to exactly
            // this number.
            baselineClaims = data.claims().size();
        }

        /**
         * Every check is counted and prefixed with the script tick, so failure messages show which
         * phase failed.
         */
        void check(boolean ok, String message) {
            increment("assertions");
            h.assertTrue(ok, Component.literal("Day tick " + tick + ": " + message));
        }

        void increment(String counter) {
            counts.merge(counter, 1L, Long::sum);
        }

        <T> void config(ForgeConfigSpec.ConfigValue<T> key, T value) {
            // `putIfAbsent` keeps the first value seen, so a key changed several times, such as
            // `CLAIM_PAYMENT`, still restores its pre-test value.
            originalConfig.putIfAbsent(key, key.get());
            key.set(value);
        }

        /**
         * Needs no earlier call; must finish before the first `tick`, which reads `online` and
         * `homes`.
         */
        void start() {
            try {
                // The player list does not expose its backing collections, so reflection makes
                // them accessible for scripted joins and leaves.
                Field field = PlayerList.class.getDeclaredField("players");
                field.setAccessible(true);
                online = (List<ServerPlayer>) field.get(level.getServer().getPlayerList());
                Field byUuid = PlayerList.class.getDeclaredField("playersByUUID");
                byUuid.setAccessible(true);
                onlineByUuid = (Map<UUID, ServerPlayer>) byUuid.get(level.getServer().getPlayerList());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            // XP claims cost 10 each and loaders cost 7 XP; item mode charges 2 emeralds.
            config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP);
            config(TelreRenConfig.XP_COST, 10);
            config(TelreRenConfig.CLAIM_ITEM, "minecraft:emerald");
            config(TelreRenConfig.CLAIM_ITEM_COST, 2);
            // The limit of 70 admits each player's final 66 claims: 1 home, 64 bulk, 1 item-paid.
            // It rejects a 6-chunk request on top of 1 owned plus 64 pending, since 71 > 70.
            config(TelreRenConfig.MAX_CLAIMS, 70);
            config(TelreRenConfig.CLAIM_RADIUS, 10);
            config(TelreRenConfig.REQUIRE_ADJACENT, false);
            // With bypass off, the admin pays for and is limited on personal claims like everyone
            // else.
            config(TelreRenConfig.ADMIN_BYPASS, false);
            config(TelreRenConfig.CHUNK_LOADING, true);
            config(TelreRenConfig.SERVER_CHUNK_LOADING, true);
            config(TelreRenConfig.MAX_LOADERS, 2);
            config(TelreRenConfig.MAX_SERVER_LOADERS, 0);
            config(TelreRenConfig.LOADER_PAYMENT, ClaimPayment.Mode.XP);
            config(TelreRenConfig.LOADER_XP_COST, 7);
            // Starts from default server rules; the saved `originalRules` are put back by `close`.
            data.serverRules(ClaimServerRules.factoryDefaults());
            new ClaimSafetySettings(3, 2, 3).apply();

            BlockPos originBlock = h.absolutePos(new BlockPos(1, 1, 1));
            // Shifting a block coordinate right by 4 gives its chunk coordinate.
            ChunkPos origin = new ChunkPos(originBlock.getX() >> 4, originBlock.getZ() >> 4);
            for (int i = 0; i < playerCount; i++) {
                ServerPlayer p = createPlayer(i);
                players.add(p);
                // Homes sit 12 chunks apart on x; each bulk area spans x offsets 0 to 7, so
                // neighbouring players' areas never overlap. Player 2's home, for example, is at
                // origin.x + 28.
                ChunkPos home = new ChunkPos(origin.x() + 4 + i * 12, origin.z() + 4);
                homes.add(home);
                // The join step is shared between the inline path and the queued prepared-login
                // path.
                Runnable join = () -> {
                    online.add(p);
                    onlineByUuid.put(p.getUUID(), p);
                    // Spawns the player at the centre of the home chunk, one block above the floor
                    // used by `floor`.
                    p.setPos(home.x() * 16 + 8, 90, home.z() * 16 + 8);
                    level.addNewPlayer(p);
                    p.giveExperiencePoints(5_000);
                    String status = action(p, ClaimActionPayload.Action.CLAIM, List.of(home));
                    check(status.equals("reserved"), p.getGameProfile().name() + " starts a paid reservation: " + status);
                    // 5,000 − 10 = 4,990: the fee is taken at reservation time while no claim
                    // exists yet.
                    check(ClaimXp.balance(p) == 4_990 && manager.count(p.getUUID()) == 0, "Payment precedes protection");
                };
                // The queued join runs only while the day is not closed, so a join still queued at
                // teardown never adds the player.
                if (preparedLifecycle) {
                    check(loginQueue().offer(p, () -> !closed, join), "Prepared initial login accepted");
                } else {
                    join.run();
                }
            }
            // Taken after all inline joins; `tick` ignores the remainder of this game tick by
            // comparing against `startedGameTime`.
            startedWorldTime = level.getOverworldClockTime();
            startedGameTime = level.getGameTime();
            LOG.info("BETTER_CLAIM_MULTIPLAYER_DAY_STARTED: seed=260926, players={}, actual_server_ticks={}",
                    playerCount, DAY);
        }

        /**
         * Builds a fresh server player for an index. A call for an index that is already used
         * builds a replacement entity with the same identity.
         */
        ServerPlayer createPlayer(int index) {
            boolean admin = index == adminIndex;
            // The admin is always named "Admin"; indices 0 to 3 get fixed names and the rest get
            // "Player" plus a one-based number.
            String name = admin ? "Admin" : index < 4
                    ? List.of("Alex", "Steve", "Robin", "Sam").get(index)
                    : "Player" + (index + 1);
            // The UUID is derived from the name and cycle, so a rebuilt entity matches the data
            // saved on disk at logout.
            ServerPlayer p = new ServerPlayer(level.getServer(), level, new GameProfile(
                    UUID.nameUUIDFromBytes(("better-claim-day-" + name + (cycle == 0 ? "" : "-cycle-" + cycle))
                            .getBytes(StandardCharsets.UTF_8)), name), ClientInformation.createDefault()) {
                // Permissions are decided per entity: only the admin index returns the gamemaster
                // set.
                @Override
                public PermissionSet permissions() {
                    return admin ? LevelBasedPermissionSet.GAMEMASTER : PermissionSet.NO_PERMISSIONS;
                }
            };
            // Creating the listener makes it the player's connection; `placeAndBreak`,
            // `disconnect` and `verifyOffline` cast `p.connection` to `RecordingConnection` and
            // rely on this.
            connections.add(new RecordingConnection(p));
            p.setGameMode(GameType.SURVIVAL);
            // Without gravity, scripted positions hold between ticks.
            p.setNoGravity(true);
            return p;
        }

        /**
         * Block at (4, 89, 4) inside home chunk `base`; scripted building, chests and doors are
         * placed relative to it.
         */
        BlockPos floor(int base) {
            ChunkPos c = homes.get(base);
            return new BlockPos(c.x() * 16 + 4, 89, c.z() * 16 + 4);
        }

        /**
         * Stands the player 2.5 blocks east of and one block above `near`, with zero velocity,
         * full health and full food. Every interaction then starts from the same state.
         */
        void move(ServerPlayer p, BlockPos near) {
            p.setPos(near.getX() + 2.5, near.getY() + 1, near.getZ() + 0.5);
            p.setDeltaMovement(Vec3.ZERO);
            p.setHealth(20);
            p.getFoodData().setFoodLevel(20);
        }

        void home(int i) {
            move(players.get(i), floor(i));
        }

        String action(ServerPlayer p, ClaimActionPayload.Action action, List<ChunkPos> chunks) {
            return action(p, action, chunks, false);
        }

        /**
         * Builds a claim request from the player's current chunk plus the target chunks and runs
         * it synchronously. It returns the status of the first result reply, and `orElseThrow`
         * fails the test when no result is sent.
         */
        String action(ServerPlayer p, ClaimActionPayload.Action action, List<ChunkPos> chunks, boolean server) {
            List<CustomPacketPayload> replies = new ArrayList<>();
            ClaimActionPayload payload = new ClaimActionPayload(action, p.chunkPosition().x(), p.chunkPosition().z(),
                    chunks.stream().map(c -> new ClaimActionPayload.Chunk(c.x(), c.z())).toList(), ++request)
                    .inDimension(level.dimension().identifier().toString())
                    .forServer(server);
            // Replies are collected into a list instead of going over the network.
            ClaimNetwork.process(p, payload, replies::add);
            increment("claim_requests");
            return replies.stream().filter(ClaimResultPayload.class::isInstance)
                    .map(ClaimResultPayload.class::cast).map(ClaimResultPayload::status)
                    .findFirst().orElseThrow();
        }

        /**
         * Sends one policy request for the claim identified by dimension, coordinates and area;
         * `getFirst` throws when the handler sends no reply.
         */
        ClaimPolicySnapshotPayload policy(ServerPlayer p, ClaimEntry c, ClaimPolicyActionPayload.Action action,
                                          String subject, String key, String value) {
            List<ClaimPolicySnapshotPayload> replies = new ArrayList<>();
            ClaimPolicyNetwork.process(p, new ClaimPolicyActionPayload(++request, action, c.dimension,
                    c.x, c.z, c.area, subject, key, value), replies::add);
            increment("policy_requests");
            return replies.getFirst();
        }

        /**
         * Shorthand for a policy edit that must return "updated".
         */
        void updated(ServerPlayer p, ClaimEntry c, ClaimPolicyActionPayload.Action action,
                     String subject, String key, String value) {
            ClaimPolicySnapshotPayload response = policy(p, c, action, subject, key, value);
            check(response.status().equals("updated"), action + "/" + key + ": " + response.status());
        }

        /**
         * Advances the script one step per server tick; phases are keyed on exact tick numbers.
         */
        void tick() {
            // The callback can fire once more on the tick `start` ran; skipping it keeps `tick`
            // aligned with elapsed world ticks.
            if (level.getGameTime() == startedGameTime) return;
            tick++;
            long before = System.nanoTime();
            // Reconnections come first, so players rejoining this tick are online before players
            // are ticked and phases run.
            rejoinDue();
            // Ticks only online entities, because logged-out ones have been removed from the
            // world.
            for (int i = 0; i < playerCount; i++) if (online.contains(players.get(i))) players.get(i).doTick();

            if (tick == 100) setupBases();
            // Starting at tick 200, a round runs every 100 ticks, so round r happens at tick (r +
            // 1) × 100. At ticks 1,000 and 1,100 the round runs before the race phase on the same
            // tick.
            if (tick > 100 && tick % 100 == 0) ordinaryRound();
            if (tick == 1_000) sameChunkRace();
            if (tick == 1_100) finishRace();
            if (tick == 2_000) bulkReservations();
            if (tick == 2_100) checkBulk();
            if (tick == 3_000) itemPayments();
            if (tick == 3_080) finishItems();
            if (tick == 4_000) logoutRefund();
            // Pausing player chunk loading must drop player loader tickets while the server loader
            // keeps its own.
            if (tick == 5_000) config(TelreRenConfig.CHUNK_LOADING, false);
            if (tick == 5_100) verifyLoaders(false);
            if (tick == 5_500) config(TelreRenConfig.CHUNK_LOADING, true);
            if (tick == 5_600) verifyLoaders(true);
            // Owner PvP changes are delayed: at 6,001 damage is still blocked, and by 6,100 it is
            // allowed; turning it off at 9,000 mirrors this.
            if (tick == 6_000) setPvp(true);
            if (tick == 6_001) checkPvp(false);
            if (tick == 6_100) checkPvp(true);
            if (tick == 6_500) combatReservations();
            if (tick == 9_000) setPvp(false);
            if (tick == 9_001) checkPvp(true);
            if (tick == 9_100) checkPvp(false);
            // Forced server modes take effect on the next tick with no delay. OWNER hands control
            // back to owners, whose setting has been off since 9,000.
            if (tick == 12_000) forcePvp(ClaimServerRules.Mode.ALLOW);
            if (tick == 12_001) checkPvp(true);
            if (tick == 14_000) forcePvp(ClaimServerRules.Mode.DENY);
            if (tick == 14_001) checkPvp(false);
            if (tick == 16_000) forcePvp(ClaimServerRules.Mode.OWNER);
            if (tick == 16_001) checkPvp(false);
            if (tick == 17_000) burstRequests();
            if (tick == 18_000) persistence();
            // The full logout and reconnect schedule runs only in the twenty-player run.
            if (playerCount == 20) churn();

            minOnline = Math.min(minOnline, online.size());
            if (online.isEmpty()) allOfflineTicks++;
            // Offline invariants are checked every 20 ticks while anyone is offline.
            if (tick % 20 == 0 && !offline.isEmpty()) verifyOffline();
            peakClaims = Math.max(peakClaims, data.claims().size());
            if (tick % 3_000 == 0) {
                LOG.info("BETTER_CLAIM_DAY_PROGRESS: tick={}, rounds={}, assertions={}, claims={}",
                        tick, rounds, counts.get("assertions"), data.claims().size());
            }
            // Measures only this tick's scripted work, recorded on each 100th tick.
            if (tick % 100 == 0) actionMillis.add((System.nanoTime() - before) / 1_000_000.0);
            // End-of-day checks run before `close`; the cleanup checks come after it, because
            // `close` is what releases claims and loaders.
            if (tick == DAY) {
                check(offline.isEmpty() && online.size() == playerCount && level.players().size() == playerCount,
                        "All players return without duplicate or ghost entities");
                check(level.getGameTime() - startedGameTime == DAY,
                        "Exactly one full day of world ticks must have elapsed");
                check(players.stream().noneMatch(manager.safety()::pending), "No unfinished reservations at day end");
                verifyLoaders(true);
                checkPvp(false);
                persistence();
                // `close` is idempotent, so the later `closed` guard in `run` cannot repeat the
                // teardown.
                close();
                check(players.stream().allMatch(p -> manager.count(p.getUUID()) == 0 && manager.loaderCount(p.getUUID()) == 0),
                        "Cleanup releases every player claim and loader");
                check(data.claims().size() == baselineClaims && claims.stream().noneMatch(this::ticket) && !ticket(serverClaim),
                        "No test claims or loader tickets remain");
                // A non-standalone `Day` leaves reporting and success to its caller.
                if (standalone) {
                    report(true, "");
                    h.succeed();
                }
            }
        }

        /**
         * Runs at tick 100, after each initial reservation has had time to complete. Each base
         * gets a name, a "Builders" group holding the next player, and a paid loader; then the
         * admin creates the server claim.
         */
        void setupBases() {
            for (int i = 0; i < playerCount; i++) {
                ServerPlayer owner = players.get(i);
                home(i);
                ChunkPos at = homes.get(i);
                // A reservation made during `start` must now be a real claim, still at 4,990 XP.
                ClaimEntry c = manager.at(level, at.x(), at.z());
                check(c != null, "Reservation completes on the real server clock");
                claims.add(c);
                check(ClaimXp.balance(owner) == 4_990, "Completion does not double-charge");
                manager.setName(owner, c, "Base " + owner.getGameProfile().name());
                updated(owner, c, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Builders");
                // Groups are appended in player order, so `groups.get(i)` is base i's group.
                groups.add(c.policy.groups().getFirst().id());
                // The next player, wrapping around, becomes the group member and later acts as
                // visitor in `ordinaryRound`.
                ServerPlayer member = players.get((i + 1) % playerCount);
                updated(owner, c, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER, groups.get(i), "",
                        member.getGameProfile().name());
                check(action(owner, ClaimActionPayload.Action.LOAD, List.of(at)).equals("loading_started"),
                        "Owner starts a loader");
                // 4,990 − 7 = 4,983: the loader is charged its own cost.
                check(ClaimXp.balance(owner) == 4_983, "Loader uses its independent XP cost");
                move(member, floor(i));
                // The member stands on the base but cannot take over the loader.
                check(action(member, ClaimActionPayload.Action.LOAD, List.of(at)).equals("not_owner"),
                        "Visitor cannot steal loader ownership");
            }

            ServerPlayer admin = players.get(adminIndex);
            // The server claim sits 3 chunks north of the admin's home, away from the home chunk
            // and the bulk rows.
            serverHome = new ChunkPos(homes.get(adminIndex).x(), homes.get(adminIndex).z() - 3);
            long xp = ClaimXp.balance(admin);
            // With the server flag set, the claim is created at once ("claimed", not "reserved")
            // and the admin's XP is unchanged.
            check(action(admin, ClaimActionPayload.Action.CLAIM, List.of(serverHome), true).equals("claimed"),
                    "Admin creates server land immediately");
            check(action(admin, ClaimActionPayload.Action.LOAD, List.of(serverHome), true).equals("loading_started"),
                    "Server loader starts free");
            check(ClaimXp.balance(admin) == xp, "Server land and loaders are free");
            serverClaim = manager.at(level, serverHome.x(), serverHome.z());
            check(serverClaim.isServerClaim(), "Server identity is stored");
        }

        /**
         * Each round walks owners in shuffled order and sets the visitor's rights according to
         * `rounds % 4`. It then checks real building, chest and door use, rejected foreign policy
         * access, and a map snapshot.
         */
        void ordinaryRound() {
            rounds++;
            ArrayList<Integer> order = new ArrayList<>(IntStream.range(0, playerCount).boxed().toList());
            // Seeded shuffle, so the owner order is reproducible but differs from round to round.
            Collections.shuffle(order, random);
            for (int i : order) {
                // Pairs with an offline owner or visitor are skipped, because both entities must
                // be in the world.
                if (offline.containsKey(i) || offline.containsKey((i + 1) % playerCount)) continue;
                ServerPlayer owner = players.get(i);
                ServerPlayer visitor = players.get((i + 1) % playerCount);
                ClaimEntry c = claims.get(i);
                BlockPos pos = floor(i);
                // Mode 0: group rights true, person inherit, so allowed through the group. Mode 1:
                // group false, person inherit, so denied. Mode 2: group false, person true, so the
                // person right allows. Mode 3: visitor trusted as member with both inherit, so the
                // role allows.
                int mode = rounds % 4;
                try (var phase = ClaimTestProfiler.action("rights", tick)) {
                    // Trust is granted only in mode 3 and removed otherwise, so the role never
                    // outlasts its round.
                    if (mode == 3) manager.trust(owner, c, visitor, ClaimRole.MEMBER);
                    else manager.untrust(owner, c, visitor.getUUID());
                    for (String key : List.of("place", "break", "chests", "doors")) {
                        updated(owner, c, ClaimPolicyActionPayload.Action.GROUP_RIGHT, groups.get(i), key,
                                mode == 0 ? "true" : mode == 3 ? "inherit" : "false");
                        updated(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, visitor.getUUID().toString(),
                                key, mode == 2 ? "true" : "inherit");
                    }
                }
                // Only mode 1 denies; the owner is always allowed.
                boolean allowed = mode != 1;
                try (var phase = ClaimTestProfiler.action("build_owner", tick)) {
                    placeAndBreak(owner, pos, true);
                }
                try (var phase = ClaimTestProfiler.action("build_visitor", tick)) {
                    placeAndBreak(visitor, pos, allowed);
                }
                try (var phase = ClaimTestProfiler.action("chest", tick)) {
                    chest(visitor, pos.east(4), allowed);
                }
                try (var phase = ClaimTestProfiler.action("door", tick)) {
                    door(visitor, pos.east(6).above(), allowed);
                }
                try (var phase = ClaimTestProfiler.action("foreign_policy", tick)) {
                    // The third player in the cycle belongs neither as owner nor as group member
                    // of this base.
                    ServerPlayer stranger = players.get((i + 2) % playerCount);
                    if (!offline.containsKey((i + 2) % playerCount)) {
                        check(policy(stranger, c, ClaimPolicyActionPayload.Action.RULE, "", "raids", "true")
                                .status().equals("not_owner"), "Foreign policy edits denied");
                        check(policy(stranger, c, ClaimPolicyActionPayload.Action.GET, "", "", "")
                                .policy().equals(ClaimPolicy.EMPTY), "Foreign policy details stay private");
                    }
                }
                try (var phase = ClaimTestProfiler.action("map_roundtrip", tick)) {
                    snapshot(owner, c);
                }
            }
            // Every fifth round, PvP is checked against the schedule and one base runs environment
            // rules. Rules are enabled when rounds is a multiple of 10 and disabled otherwise;
            // round 5 with five players, for example, disables them on base 1.
            if (rounds % 5 == 0) {
                checkPvp(expectedPvp());
                int base = (rounds / 5) % playerCount;
                if (!offline.containsKey(base)) environment(base, rounds % 10 == 0);
            }
            // Everyone returns home so the next phase starts from known positions.
            for (int i = 0; i < playerCount; i++) if (!offline.containsKey(i)) home(i);
        }

        /**
         * Places cobblestone on top of stone through the real item-use path and then mines it.
         * Both steps must match `allowed`, including the exact stack count; the target column is
         * cleared again afterwards.
         */
        void placeAndBreak(ServerPlayer p, BlockPos pos, boolean allowed) {
            move(p, pos);
            level.setBlockAndUpdate(pos, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            // Hands alternate and stacks switch between 1 and 64 items, so the single-item stack
            // and the offhand path are also exercised.
            InteractionHand hand = rounds % 2 == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            // With amount 1, an allowed placement leaves 0 items; with 64, it leaves 63.
            int amount = rounds % 3 == 0 ? 1 : 64;
            p.setItemInHand(hand, new ItemStack(Items.COBBLESTONE, amount));
            ItemStack stack = p.getItemInHand(hand);
            RecordingConnection connection = (RecordingConnection) p.connection;
            long corrections = connection.inventoryCorrections;
            // The hit aims at the stone's top face, so the block goes to `pos.above()`.
            InteractionResult result = p.gameMode.useItemOn(p, level, stack, hand,
                    new BlockHitResult(Vec3.atCenterOf(pos).add(0, .5, 0), Direction.UP, pos, false));
            increment(allowed ? "placements_allowed" : "placements_denied");
            check(result.consumesAction() == allowed
                            && level.getBlockState(pos.above()).is(allowed ? Blocks.COBBLESTONE : Blocks.AIR)
                            && stack.getCount() == amount - (allowed ? 1 : 0),
                    "Actual placement and exact stack count: " + p.getGameProfile().name());
            // A denied placement must send an inventory slot packet so the client undoes its
            // predicted use.
            if (!allowed) check(connection.inventoryCorrections > corrections,
                    "Rejected placement repairs the predicted inventory");

            // The break test places its own cobblestone, so it does not depend on whether the
            // placement succeeded.
            level.setBlockAndUpdate(pos.above(), Blocks.COBBLESTONE.defaultBlockState());
            p.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
            boolean broken = p.gameMode.destroyBlock(pos.above());
            increment(allowed ? "breaks_allowed" : "breaks_denied");
            check(broken == allowed && level.getBlockState(pos.above()).isAir() == allowed,
                    "Actual block destruction respects current permission"
                            + ": player=" + p.getGameProfile().name()
                            + ", allowed=" + allowed
                            + ", result=" + broken
                            + ", air=" + level.getBlockState(pos.above()).isAir()
                            + ", may=" + manager.may(p, level, pos.getX() >> 4, pos.getZ() >> 4, ClaimPermission.BREAK));
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
        }

        /**
         * Opens a chest through the real block-use path; the player's open menu differs from the
         * inventory menu exactly when the chest opened.
         */
        void chest(ServerPlayer p, BlockPos pos, boolean allowed) {
            move(p, pos);
            // Closing any earlier menu and emptying the hand ensures the click reaches the chest
            // and a stale menu cannot pass the check.
            p.closeContainer();
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
            level.setBlockAndUpdate(pos.above(), Blocks.AIR.defaultBlockState());
            p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            check((p.containerMenu != p.inventoryMenu) == allowed, "Actual chest menu authorization");
            increment(allowed ? "containers_allowed" : "containers_denied");
            p.closeContainer();
        }

        /**
         * Places a closed oak door on a stone base, has the player use its lower half, and
         * compares the open state with `allowed`.
         */
        void door(ServerPlayer p, BlockPos pos, boolean allowed) {
            move(p, pos.below());
            p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlockAndUpdate(pos.below(), Blocks.STONE.defaultBlockState());
            BlockState state = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.OPEN, false);
            // Flag 2 updates clients without notifying neighbouring blocks, and each half is
            // written with its own `HALF` value.
            level.setBlock(pos, state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 2);
            level.setBlock(pos.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 2);
            p.gameMode.useItemOn(p, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
            check(level.getBlockState(pos).getValue(DoorBlock.OPEN) == allowed, "Actual door use follows role/group/person changes");
            increment(allowed ? "doors_allowed" : "doors_denied");
        }

        /**
         * Requests the live claim map for the owner's chunk. The map must contain the claim under
         * its current name, and it must survive an encode and decode through the payload's stream
         * codec.
         */
        void snapshot(ServerPlayer p, ClaimEntry c) {
            List<CustomPacketPayload> replies = new ArrayList<>();
            // A REQUEST with no chunks asks for a snapshot rather than a change.
            ClaimNetwork.process(p, new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, c.x, c.z,
                    List.of(), ++request).inDimension(c.dimension), replies::add);
            ClaimSnapshotPayload map = replies.stream().filter(ClaimSnapshotPayload.class::isInstance)
                    .map(ClaimSnapshotPayload.class::cast).findFirst().orElseThrow();
            check(map.claims().stream().anyMatch(cell -> cell.x() == c.x && cell.z() == c.z
                    && cell.name().equals(c.name)), "Live map reflects own area");
            // The heap buffer is released in `finally` even when the decoded map does not match.
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                ClaimSnapshotPayload.STREAM_CODEC.encode(wire, map);
                counts.merge("map_bytes", (long) wire.readableBytes(), Long::sum);
                check(ClaimSnapshotPayload.STREAM_CODEC.decode(wire).equals(map), "Map survives actual codec");
            } finally {
                wire.release();
            }
            increment("map_snapshots");
        }

        /**
         * Chunk offset on z from a player's home. −2 is used for the race and item claims, −4 for
         * reservations made before logout, and +1 to +8 for the bulk area.
         */
        ChunkPos spare(int i, int z) {
            ChunkPos c = homes.get(i);
            return new ChunkPos(c.x(), c.z() + z);
        }

        /**
         * Every player, in shuffled order and within one tick, tries to reserve the same chunk
         * near player 0's home. Only the first gets "reserved" and pays 10 XP; the rest get
         * "chunk_reserved" at no cost.
         */
        void sameChunkRace() {
            ChunkPos target = spare(0, -2);
            ArrayList<ServerPlayer> contenders = new ArrayList<>(players);
            Collections.shuffle(contenders, random);
            for (int i = 0; i < contenders.size(); i++) {
                ServerPlayer p = contenders.get(i);
                move(p, floor(0));
                long xp = ClaimXp.balance(p);
                check(action(p, ClaimActionPayload.Action.CLAIM, List.of(target)).equals(i == 0 ? "reserved" : "chunk_reserved"),
                        "One winner for same-tick competing reservations");
                check(ClaimXp.balance(p) == xp - (i == 0 ? 10 : 0), "Losing contenders are not charged");
            }
        }

        /**
         * The winner is found by comparing UUID strings with the stored owner. Unclaiming frees
         * the chunk for player 0's item-paid claim at tick 3,000.
         */
        void finishRace() {
            ChunkPos target = spare(0, -2);
            ClaimEntry c = manager.at(level, target.x(), target.z());
            check(c != null, "Race winner becomes owner");
            ServerPlayer winner = players.stream().filter(p -> p.getUUID().toString().equals(c.owner)).findFirst().orElseThrow();
            move(winner, floor(0));
            check(action(winner, ClaimActionPayload.Action.UNCLAIM, List.of(target)).equals("removed"), "Race claim can be removed");
        }

        /**
         * 64 chunks in an 8 × 8 block: x offsets 0 to 7 and z offsets 1 to 8, which skips the home
         * chunk's row.
         */
        List<ChunkPos> bulk(int i) {
            ArrayList<ChunkPos> chunks = new ArrayList<>();
            ChunkPos at = homes.get(i);
            for (int x = 0; x < 8; x++) for (int z = 1; z <= 8; z++) chunks.add(new ChunkPos(at.x() + x, at.z() + z));
            return chunks;
        }

        /**
         * Each player reserves 64 chunks in one request and prepays 64 × 10 = 640 XP. An extra 6
         * chunks are then refused, because 1 owned + 64 pending + 6 = 71 exceeds the limit of 70.
         */
        void bulkReservations() {
            for (int i = 0; i < playerCount; i++) {
                home(i);
                ServerPlayer p = players.get(i);
                long xp = ClaimXp.balance(p);
                check(action(p, ClaimActionPayload.Action.CLAIM, bulk(i)).equals("reserved"),
                        "64-chunk batch accepted for each player in one tick");
                check(manager.safety().pendingChunks(p) == 64 && ClaimXp.balance(p) == xp - 640,
                        "Bulk prepayment and capacity recorded");
                ArrayList<ChunkPos> extra = new ArrayList<>();
                for (int j = 0; j < 6; j++) extra.add(new ChunkPos(homes.get(i).x() + j, homes.get(i).z() - 2));
                check(action(p, ClaimActionPayload.Action.CLAIM, extra).equals("limit"),
                        "Pending chunks count toward shared limit");
            }
        }

        /**
         * After the delay, each batch must be complete (1 home + 64 = 65 claims) with nothing
         * pending.
         */
        void checkBulk() {
            for (int i = 0; i < playerCount; i++) {
                check(manager.count(players.get(i).getUUID()) == 65 && !manager.safety().pending(players.get(i)),
                        "Every 64-chunk batch finishes without partial claims");
            }
            // Peak claims is reset to the current total, which includes every finished batch.
            peakClaims = data.claims().size();
        }

        /**
         * Switches to item payment at 2 emeralds. One emerald in slot 9 is refused with nothing
         * taken; adding 3 in the offhand makes 4, which is accepted, and exactly 2 remain.
         */
        void itemPayments() {
            config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.ITEM);
            for (int i = 0; i < playerCount; i++) {
                ServerPlayer p = players.get(i);
                home(i);
                p.getInventory().clearContent();
                // Slot 9 is outside the hotbar.
                p.getInventory().setItem(9, new ItemStack(Items.EMERALD));
                check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -2))).equals("items"),
                        "Insufficient item balance rejects reservation");
                check(p.getInventory().getItem(9).getCount() == 1, "Rejected payment leaves items intact");
                p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.EMERALD, 3));
                check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -2))).equals("reserved"),
                        "Item payment can span inventory and offhand");
                check(emeralds(p) == 2, "Exactly two emeralds prepaid");
            }
        }

        /**
         * Counts every emerald in slots 0 to 36, with index 36 standing for the offhand; armour
         * slots are not counted.
         */
        int emeralds(ServerPlayer p) {
            int total = 0;
            // Slots 0-35 plus the offhand slot (40)
            for (int i = 0; i <= 36; i++) {
                ItemStack s = p.getInventory().getItem(i == 36 ? Inventory.SLOT_OFFHAND : i);
                if (s.is(Items.EMERALD)) total += s.getCount();
            }
            return total;
        }

        /**
         * At tick 3,080 each item-paid claim exists and the 2 remaining emeralds are untouched; XP
         * payment is then restored.
         */
        void finishItems() {
            for (int i = 0; i < playerCount; i++) {
                check(manager.at(level, spare(i, -2).x(), spare(i, -2).z()) != null
                                && emeralds(players.get(i)) == 2, "Item-funded completion is not charged twice");
            }
            config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP);
        }

        /**
         * The twenty-player run uses real disconnects that rejoin at tick 4,080. Other runs
         * simulate logout by firing the logout event and removing the player from the lists, while
         * the entity stays in the world.
         */
        void logoutRefund() {
            if (playerCount == 20) {
                for (int i = 0; i < playerCount; i++) paidLogout(i, 4_080);
                return;
            }
            for (int i = 0; i < playerCount; i++) {
                ServerPlayer p = players.get(i);
                home(i);
                long xp = ClaimXp.balance(p);
                check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("reserved"),
                        "Reconnect scenario reserves land");
                // Firing the logout event must cancel the reservation; `recoverPayments` is called
                // twice to prove a repeat refunds nothing more.
                PlayerEvent.PlayerLoggedOutEvent.BUS.fire(new PlayerEvent.PlayerLoggedOutEvent(p));
                online.remove(p);
                onlineByUuid.remove(p.getUUID());
                manager.safety().recoverPayments(p);
                manager.safety().recoverPayments(p);
                check(!manager.safety().pending(p) && ClaimXp.balance(p) == xp, "Logout and repeated recovery refund exactly once");
                online.add(p);
                onlineByUuid.put(p.getUUID(), p);
                increment("simulated_reconnects");
            }
        }

        /**
         * Snapshot taken at disconnect: the removed entity, the tick to rejoin, its XP and
         * inventory after the logout refund, whether it left in combat, and its packet count.
         */
        record OfflineSession(ServerPlayer previous, int rejoinAt, long xp,
                              List<ItemStack> inventory, boolean combat, long packets) {
        }

        /**
         * Copies each slot so later changes to the live inventory cannot alter the expected
         * contents.
         */
        List<ItemStack> inventory(ServerPlayer p) {
            return IntStream.range(0, p.getInventory().getContainerSize())
                    .mapToObj(slot -> p.getInventory().getItem(slot).copy()).toList();
        }

        /**
         * `ItemStack.matches` compares item, components and count slot by slot.
         */
        void sameInventory(ServerPlayer p, List<ItemStack> expected) {
            check(expected.size() == p.getInventory().getContainerSize(), "Persisted inventory has every slot");
            for (int slot = 0; slot < expected.size(); slot++) {
                check(ItemStack.matches(expected.get(slot), p.getInventory().getItem(slot)),
                        "Reconnect preserves item, components and count in slot " + slot);
            }
        }

        /**
         * Logs the player out through the vanilla player list, which removes the entity and writes
         * its data; the recording connection is then closed. The session is stored so `rejoinDue`
         * can restore it at `rejoinAt`.
         */
        void disconnect(int i, int rejoinAt, boolean combat) {
            check(!offline.containsKey(i), "Only an online player may disconnect");
            ServerPlayer p = players.get(i);
            p.closeContainer();
            // Calling this for a player already offline fails the preceding check.
            level.getServer().getPlayerList().remove(p);
            RecordingConnection connection = (RecordingConnection) p.connection;
            // Closing the recording first means the `packets` count saved in the session is final;
            // `verifyOffline` later compares against it.
            connection.closeRecording();
            offline.put(i, new OfflineSession(p, rejoinAt, ClaimXp.balance(p),
                    inventory(p), combat, connection.packets));
            check(p.isRemoved() && !online.contains(p) && level.getServer().getPlayerList().getPlayer(p.getUUID()) == null,
                    "Logout removes the player from world and UUID lookup");
            // The logout path itself must have cancelled any pending reservation by this point.
            check(!manager.safety().pending(p), "Logout cancels unfinished claims");
            increment("logouts");
        }

        /**
         * Reserves chunk −4 for 10 XP and then logs out for real; the old entity's balance must
         * already be back to its pre-reservation value.
         */
        void paidLogout(int i, int rejoinAt) {
            home(i);
            ServerPlayer p = players.get(i);
            long xp = ClaimXp.balance(p);
            check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("reserved"),
                    "Reserve before going offline");
            check(ClaimXp.balance(p) == xp - 10, "Reservation immediately charges exactly ten XP");
            disconnect(i, rejoinAt, false);
            check(ClaimXp.balance(p) == xp, "Real logout refunds XP exactly once before saving");
            increment("logout_xp_refunds");
        }

        /**
         * Restores every session whose `rejoinAt` has been reached, either immediately or through
         * prepared spawn and the login queue.
         */
        void rejoinDue() {
            // Iterates over a copy, because `restoreSession` removes entries from `offline`.
            for (int i : List.copyOf(offline.keySet())) {
                OfflineSession session = offline.get(i);
                if (session.rejoinAt() > tick) continue;
                // Prepared path: the spawn task is created once, ticked each tick until `tick()`
                // reports ready, and kept alive, and only then is the rejoin queued.
                if (preparedLifecycle) {
                    PrepareSpawnTask preparation = rejoinPreparations.computeIfAbsent(i, ignored -> {
                        PrepareSpawnTask task = new PrepareSpawnTask(level.getServer(), session.previous().nameAndId());
                        task.start(packet -> {});
                        return task;
                    });
                    if (!preparation.tick()) continue;
                    preparation.keepAlive();
                    // `add` returns false when this index is already queued, so a waiting rejoin
                    // is never offered twice.
                    if (queuedRejoins.add(i)) {
                        check(loginQueue().offer(session, () -> !closed && offline.get(i) == session,
                                () -> {
                                    restoreSession(i, session);
                                    preparation.close();
                                    rejoinPreparations.remove(i);
                                    queuedRejoins.remove(i);
                                }),
                                "Prepared reconnect accepted");
                    }
                } else {
                    restoreSession(i, session);
                }
            }
        }

        /**
         * The server object is cast to `QueuedLogins` to reach its tick work queue, which is used
         * for prepared joins and rejoins.
         */
        TickWorkQueue loginQueue() {
            return ((QueuedLogins) level.getServer()).telreRen$logins();
        }

        /**
         * Builds a new entity with the same identity, loads its saved data from disk, and puts it
         * back in the world and the player lists. It then checks XP, inventory, claims, group
         * membership, policy access and any combat lock.
         */
        void restoreSession(int i, OfflineSession session) {
            ServerPlayer p = createPlayer(i);
            PlayerList playerList = level.getServer().getPlayerList();
            // The check fails if logout saved no data for this identity.
            Optional<CompoundTag> saved = playerList.loadPlayerData(p.nameAndId());
            check(saved.isPresent(), "Vanilla player data exists on disk after logout");
            try (var reporter = new ProblemReporter.ScopedCollector(p.problemPath(), LOG)) {
                p.load(TagValueInput.create(reporter, p.registryAccess(), saved.orElseThrow()));
            }
            // The index now refers to the new entity, so every later phase acts on it rather than
            // the removed one.
            players.set(i, p);
            online.add(p);
            onlineByUuid.put(p.getUUID(), p);
            level.addNewPlayer(p);
            PlayerEvent.PlayerLoggedInEvent.BUS.fire(new PlayerEvent.PlayerLoggedInEvent(p));
            offline.remove(i);

            // The new entity must be a distinct object with the old UUID, and the old one must
            // have been removed from the world.
            check(p != session.previous() && p.getUUID().equals(session.previous().getUUID())
                            && session.previous().isRemoved(),
                    "Reconnect creates a new entity with the saved identity");
            check(ClaimXp.balance(p) == session.xp(), "Saved XP is neither lost nor refunded twice");
            sameInventory(p, session.inventory());
            // Recovery runs twice after login; neither call may change XP or inventory, because
            // the refund was already settled at logout.
            manager.safety().recoverPayments(p);
            manager.safety().recoverPayments(p);
            check(ClaimXp.balance(p) == session.xp(), "Repeated login recovery cannot duplicate XP");
            sameInventory(p, session.inventory());

            ClaimEntry own = claims.get(i);
            // Adding `playerCount` before the modulo keeps index 0 from going negative: it wraps
            // to the last player, whose base lists player 0 in its group.
            ClaimEntry shared = claims.get((i + playerCount - 1) % playerCount);
            check(own.owner.equals(p.getUUID().toString()) && manager.count(p.getUUID()) == 66,
                    "Ownership and all claims survive reconnect");
            // 66 = 1 home + 64 bulk + 1 item-paid claim.
            check(shared.policy.person(p.getUUID().toString()).groups().contains(
                    groups.get((i + playerCount - 1) % playerCount)), "Group assignment survives replacement of the player entity");
            check(policy(p, own, ClaimPolicyActionPayload.Action.GET, "", "", "").policy().equals(own.policy),
                    "Reconnected owner can access the saved area policy");
            // Only the tick-6,250 churn disconnects in combat; the lock must survive the new
            // entity, and the refused claim must cost nothing.
            if (session.combat()) {
                check(manager.safety().combatSeconds(p) > 0, "Quick reconnect preserves combat lock");
                home(i);
                check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("combat_locked"),
                        "Relogging cannot bypass combat claim prevention");
                check(ClaimXp.balance(p) == session.xp(), "Rejected post-combat claim costs nothing");
                increment("combat_reconnects");
            }
            increment("fresh_entity_reconnects");
            increment("player_data_disk_loads");
            // Only the prepared refund scenario, whose sessions rejoin at 18,150, schedules a
            // delayed check 20 ticks after the real reconnect.
            if (preparedLifecycle && session.rejoinAt() == 18_150) refundChecks.put(i, tick + 20);
        }

        /**
         * Checks population counts, then checks that each offline owner keeps land, loader and
         * protection. Online strangers probe the land where possible, and the server loader must
         * stay active even when nobody is online.
         */
        void verifyOffline() {
            check(online.size() == playerCount - offline.size() && level.players().size() == online.size(),
                    "Server and world agree on online population");
            for (var entry : offline.entrySet()) {
                int i = entry.getKey();
                OfflineSession session = entry.getValue();
                ClaimEntry c = claims.get(i);
                // The removed entity's packet count must still equal the value captured at
                // disconnect.
                check(((RecordingConnection) session.previous().connection).packets == session.packets(),
                        "Old disconnected entity receives no new packets");
                check(manager.count(session.previous().getUUID()) == 66 && !manager.safety().pending(session.previous()),
                        "Offline owner's land remains protected without completing cancelled reservations");
                // The reservation cancelled at logout for chunk −4 must never have become a claim.
                check(manager.at(level, spare(i, -4).x(), spare(i, -4).z()) == null,
                        "Cancelled reservation never turns into an offline claim");
                check(manager.chunkLoading().active(c) && ticket(c),
                        "Offline owner's loader retains its simulation ticket");
                if (!online.isEmpty()) {
                    // A stranger is any online player who is neither the owner nor the owner's
                    // group member; that player's build attempt must be denied.
                    Optional<ServerPlayer> stranger = online.stream().filter(p -> !p.getUUID().toString().equals(c.owner)
                            && !p.getUUID().toString().equals(players.get((i + 1) % playerCount).getUUID().toString())).findFirst();
                    if (stranger.isPresent()) {
                        placeAndBreak(stranger.get(), floor(i), false);
                        increment("offline_owner_protection_probes");
                    }
                }
            }
            // Checked on every call, including the window when all players are offline.
            check(manager.chunkLoading().active(serverClaim) && ticket(serverClaim),
                    "Server chunkloader also remains active on an empty server");
            increment("offline_state_checks");
        }

        /**
         * Two emeralds with a custom name, so an exact match proves the refund returned the same
         * stack with its components.
         */
        ItemStack refundItems() {
            ItemStack stack = new ItemStack(Items.EMERALD, 2);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("Reserved emeralds"));
            return stack;
        }

        /**
         * Twenty-player schedule: a combat logout, a refund held because the inventory is full,
         * staggered logout waves, and a final all-offline period.
         */
        void churn() {
            // PvP is enabled at this tick, so each even/odd pair can attack; all players then log
            // out in combat and rejoin 5 ticks later.
            if (tick == 6_250) {
                for (int i = 0; i < playerCount; i += 2) {
                    ServerPlayer a = players.get(i);
                    ServerPlayer b = players.get(i + 1);
                    move(a, floor(i));
                    move(b, floor(i).east());
                    check(!AttackEntityEvent.BUS.post(new AttackEntityEvent(a, b)), "Combat before disconnect is permitted");
                }
                // All players leave in the same tick, so the world is empty until 6,255.
                for (int i = 0; i < playerCount; i++) disconnect(i, 6_255, true);
            }
            // Item deposits are taken, every main and offhand slot is filled with stone, and then
            // the player logs out. The refund has nowhere to go and must remain pending in storage
            // across the reconnect at 18,150.
            if (tick == 18_050) {
                config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.ITEM);
                for (int i = 0; i < playerCount; i++) {
                    home(i);
                    ServerPlayer p = players.get(i);
                    p.getInventory().clearContent();
                    p.getInventory().setItem(9, refundItems());
                    check(action(p, ClaimActionPayload.Action.CLAIM, List.of(spare(i, -4))).equals("reserved"),
                            "Named items fund the reservation before logout");
                    check(emeralds(p) == 0, "Item deposit charged exactly once");
                    // Slots 0 to 35 and the offhand are filled, so the logout refund cannot be
                    // delivered into the inventory.
                    for (int slot = 0; slot < 36; slot++) p.getInventory().setItem(slot, new ItemStack(Items.STONE, 64));
                    p.getInventory().setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.STONE, 64));
                    disconnect(i, 18_150, false);
                    // Read from the removed entity: the refund was not placed in its inventory.
                    check(emeralds(p) == 0, "Full inventory leaves refund in persistent storage");
                }
                config(TelreRenConfig.CLAIM_PAYMENT, ClaimPayment.Mode.XP);
            }
            // Inline path: at 18,170 the refund is still pending, then slot 9 is emptied. By
            // 18,190 the exact named stack must sit in slot 9, and two more recoveries must not
            // duplicate it.
            if (tick >= 18_170 && tick < 18_190 && !preparedLifecycle) {
                for (ServerPlayer p : players) {
                    if (tick == 18_170) check(emeralds(p) == 0, "A full inventory keeps the saved refund pending after reconnect");
                    // Slot 9 is cleared only while nothing has been delivered, so a refund that
                    // has already arrived is not wiped on a later tick.
                    if (emeralds(p) == 0) p.getInventory().setItem(9, ItemStack.EMPTY);
                }
            }
            if (tick == 18_190 && !preparedLifecycle) {
                for (ServerPlayer p : players) {
                    check(ItemStack.matches(p.getInventory().getItem(9), refundItems()) && emeralds(p) == 2,
                            "Saved refund returns the exact named items when space becomes available");
                    manager.safety().recoverPayments(p);
                    manager.safety().recoverPayments(p);
                    check(emeralds(p) == 2, "Repeated item recovery cannot duplicate a delivered refund");
                    increment("persisted_item_refunds");
                }
            }
            // Prepared path: the same two checks use per-player ticks from `refundChecks`, because
            // queued reconnects finish on different ticks; each entry is removed once verified.
            if (preparedLifecycle) {
                for (var entry : List.copyOf(refundChecks.entrySet())) {
                    ServerPlayer p = players.get(entry.getKey());
                    if (tick == entry.getValue()) {
                        check(emeralds(p) == 0,
                                "Full inventory keeps the saved refund pending after the actual reconnect");
                        p.getInventory().setItem(9, ItemStack.EMPTY);
                    }
                    if (tick >= entry.getValue() + 20) {
                        check(ItemStack.matches(p.getInventory().getItem(9), refundItems()) && emeralds(p) == 2,
                                "Saved refund returns the exact named items after reconnect and space becomes available");
                        manager.safety().recoverPayments(p);
                        manager.safety().recoverPayments(p);
                        check(emeralds(p) == 2, "Repeated item recovery cannot duplicate a delivered refund");
                        increment("persisted_item_refunds");
                        refundChecks.remove(entry.getKey());
                    }
                }
            }
            // Eight waves, at ticks 19,020, 19,420 and so on up to 21,820. Wave w logs out every
            // index with i % 4 == w % 4 and brings them back 180 ticks later, before the next
            // wave; wave 5 at 21,020, for example, takes 1, 5, 9, 13 and 17 until 21,200.
            if (tick >= 19_020 && tick <= 21_820 && (tick - 19_020) % 400 == 0) {
                int wave = (tick - 19_020) / 400;
                for (int i = 0; i < playerCount; i++) if (i % 4 == wave % 4) paidLogout(i, tick + 180);
                increment("staggered_logout_waves");
            }
            // Everyone logs out at once and returns at 22,900; the ticks in between count toward
            // `allOfflineTicks`.
            if (tick == 22_500) for (int i = 0; i < playerCount; i++) paidLogout(i, 22_900);
        }

        /**
         * Each player claim stays marked as force-loaded, while its loader and simulation ticket
         * follow `enabled`; the server loader must stay active either way.
         */
        void verifyLoaders(boolean enabled) {
            for (ClaimEntry c : claims) {
                check(c.forceLoaded() && manager.chunkLoading().active(c) == enabled && ticket(c) == enabled,
                        "Player loader pause/resume controls actual tickets");
            }
            check(serverClaim.forceLoaded() && manager.chunkLoading().active(serverClaim) && ticket(serverClaim),
                    "Server loader survives player-loader switch");
        }

        /**
         * True when the chunk has a ticket of this mod's active-loader type that also simulates
         * the chunk.
         */
        boolean ticket(ClaimEntry c) {
            return level.getDataStorage().computeIfAbsent(TicketStorage.TYPE)
                    .getTickets(new ChunkPos(c.x, c.z).pack()).stream()
                    .anyMatch(t -> level.registryAccess().lookupOrThrow(Registries.TICKET_TYPE)
                            .getKey(t.getType()).toString().equals("better_claim:loader_active") && t.getType().doesSimulate());
        }

        /**
         * Each owner requests a PvP change on their base; the request must only start the delay.
         */
        void setPvp(boolean enabled) {
            for (int i = 0; i < playerCount; i++) {
                check(policy(players.get(i), claims.get(i), ClaimPolicyActionPayload.Action.RULE, "", "pvp", Boolean.toString(enabled))
                        .status().equals("pvp_pending"), "Owner PvP changes start their announced delay");
            }
        }

        /**
         * PvP windows from the schedule: owner PvP is active from 6,100 to 9,000, and server ALLOW
         * is active after 12,000 up to 14,000.
         */
        boolean expectedPvp() {
            return (tick >= 6_100 && tick <= 9_000) || (tick > 12_000 && tick <= 14_000);
        }

        /**
         * For each online owner and visitor pair standing on the owner's base, checks both
         * directions. The attack event must be cancelled exactly when PvP is off, and real melee
         * and arrow damage must land exactly when it is on.
         */
        void checkPvp(boolean allowed) {
            for (int i = 0; i < playerCount; i++) {
                if (offline.containsKey(i) || offline.containsKey((i + 1) % playerCount)) continue;
                ServerPlayer owner = players.get(i);
                ServerPlayer guest = players.get((i + 1) % playerCount);
                BlockPos at = floor(i);
                move(owner, at);
                move(guest, at.east());
                for (List<ServerPlayer> pair : List.of(List.of(owner, guest), List.of(guest, owner))) {
                    ServerPlayer attacker = pair.get(0);
                    ServerPlayer target = pair.get(1);
                    // `post` returns true when a handler cancelled the event, so its negation
                    // means the attack was allowed.
                    check(!AttackEntityEvent.BUS.post(new AttackEntityEvent(attacker, target)) == allowed,
                            "Melee permission must be symmetric");
                    for (boolean projectile : List.of(false, true)) {
                        // The arrow is never added to the world; it only supplies the direct
                        // entity for the projectile damage source.
                        Arrow arrow = EntityTypes.ARROW.create(level, EntitySpawnReason.COMMAND);
                        arrow.setOwner(attacker);
                        DamageSource source = projectile ? level.damageSources().arrow(arrow, attacker)
                                : level.damageSources().playerAttack(attacker);
                        // Damage immunity from earlier hits is cleared and health reset, so a hit
                        // is visible only when the damage was allowed.
                        target.setInvulnerableTime(0);
                        target.damageCooldownTime = 0;
                        target.setHealth(20);
                        target.hurtServer(level, source, 3);
                        check((target.getHealth() < 20) == allowed, "Real " + (projectile ? "projectile" : "melee")
                                + " damage follows area/server PvP both ways");
                        increment(allowed ? "pvp_damage_allowed" : "pvp_damage_denied");
                        target.setHealth(20);
                    }
                }
            }
        }

        /**
         * At tick 6,500 PvP is on, so a real fight starts. While it lasts, claiming and unclaiming
         * are both refused, and PvP cannot be set as a visitor base right, only as an area rule.
         */
        void combatReservations() {
            ServerPlayer a = players.get(0);
            ServerPlayer b = players.get(1);
            move(a, floor(0));
            move(b, floor(0).east());
            check(!AttackEntityEvent.BUS.post(new AttackEntityEvent(a, b)), "A permitted fight starts");
            check(action(a, ClaimActionPayload.Action.CLAIM, List.of(spare(0, -4))).equals("combat_locked"),
                    "Fighting cannot reserve a safe haven");
            check(action(a, ClaimActionPayload.Action.UNCLAIM, List.of(homes.get(0))).equals("combat_locked"),
                    "Fighting cannot remove protection");
            check(policy(a, claims.get(0), ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", "pvp", "false")
                    .status().equals("pvp_area_only"), "Forged one-sided PvP request is rejected");
        }

        /**
         * The admin sets the server PvP mode. Under ALLOW or DENY, an owner's attempt to set the
         * opposite value must be refused as locked; OWNER mode is not checked here.
         */
        void forcePvp(ClaimServerRules.Mode mode) {
            check(manager.setServerRule(players.get(adminIndex), ClaimRule.PVP,
                    new ClaimServerRules.Setting(false, mode)), "Admin PvP policy update");
            if (mode != ClaimServerRules.Mode.OWNER) {
                for (int i = 0; i < playerCount; i++) {
                    check(policy(players.get(i), claims.get(i), ClaimPolicyActionPayload.Action.RULE, "", "pvp",
                            mode == ClaimServerRules.Mode.ALLOW ? "false" : "true").status().equals("rule_locked"),
                            "Every owner must obey fixed PvP, including admin-owned land");
                }
            }
        }

        /**
         * Sets four environment rules on one base, then checks them against a real explosion
         * event, a natural zombie spawn and a raid tick. When disabled, each must be blocked.
         */
        void environment(int i, boolean enabled) {
            ServerPlayer p = players.get(i);
            ClaimEntry c = claims.get(i);
            // Stands the player at block (12, 90, 12) of the home chunk, still inside the claim.
            BlockPos pos = floor(i).offset(8, 1, 8);
            move(p, pos);
            for (String key : List.of("explosion_blocks", "explosion_players", "natural_hostile", "raids")) {
                updated(p, c, ClaimPolicyActionPayload.Action.RULE, "", key, Boolean.toString(enabled));
            }
            // The explosion is never run; only the detonate event is fired, with the position and
            // player as candidates, so handlers can drop either one.
            ServerExplosion explosion = new ServerExplosion(level, null, null, null, Vec3.atCenterOf(pos),
                    3, false, Explosion.BlockInteraction.DESTROY);
            ExplosionEvent.Detonate event = ExplosionEvent.Detonate.BUS.fire(new ExplosionEvent.Detonate(level, explosion,
                    new ArrayList<>(List.of(pos)), new ArrayList<>(List.of(p))));
            check(event.getAffectedBlocks().contains(pos) == enabled
                            && event.getAffectedEntities().contains(p) == enabled,
                    "Explosion event independently filters blocks and players");

            // A blocked spawn returns null or an entity that was never added; any zombie that did
            // spawn is removed again.
            Zombie mob = EntityTypes.ZOMBIE.spawn(level, pos, EntitySpawnReason.NATURAL);
            check((mob != null && mob.isAddedToLevel()) == enabled, "Real natural spawn responds to current rule");
            if (mob != null) mob.discard();

            // The raid is ticked once to let rules stop it, and it is always stopped afterwards so
            // it cannot continue in the world.
            Raid raid = new Raid(pos, Difficulty.NORMAL);
            raid.tick(level);
            if (!enabled) check(raid.isStopped(), "Disabled raids stop");
            raid.stop();
            increment("environment_rounds");
        }

        /**
         * Sends 250 policy reads per player through the rate-limited receive path. Each player
         * must get exactly 12 replies regardless of the other players' bursts.
         */
        void burstRequests() {
            for (int i = 0; i < playerCount; i++) {
                ServerPlayer p = players.get(i);
                ClaimEntry c = claims.get(i);
                int[] replies = {0};
                for (int n = 0; n < 250; n++) {
                    // `receive` is used instead of `process`, so the per-player request budget
                    // applies.
                    ClaimPolicyNetwork.receive(p, new ClaimPolicyActionPayload(++request,
                                    ClaimPolicyActionPayload.Action.GET, c.dimension, c.x, c.z, c.area, "", "", ""),
                            result -> replies[0]++);
                }
                check(replies[0] == 12, "Each player has an independent bounded policy request budget");
                counts.merge("burst_requests", 250L, Long::sum);
            }
        }

        /**
         * Encodes every stored claim to JSON with the claim codec, parses it back, and compares
         * each player's home claim field by field.
         */
        void persistence() {
            List<JsonElement> saved = data.claims().values().stream()
                    .map(claim -> ClaimEntry.CODEC.encodeStart(JsonOps.INSTANCE, claim).getOrThrow()).toList();
            List<ClaimEntry> decoded = saved.stream()
                    .map(json -> ClaimEntry.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow()).toList();
            check(decoded.size() == data.claims().size(), "All concurrent claims serialize");
            for (int i = 0; i < playerCount; i++) {
                ClaimEntry c = claims.get(i);
                // Copies are matched by dimension and chunk coordinates; `orElseThrow` fails if a
                // home claim is missing from the round trip.
                ClaimEntry copy = decoded.stream().filter(x -> x.dimension.equals(c.dimension)
                        && x.x == c.x && x.z == c.z).findFirst().orElseThrow();
                check(copy.policy.equals(c.policy) && copy.owner.equals(c.owner) && copy.name.equals(c.name)
                                && copy.forceLoaded() == c.forceLoaded(),
                        "Saved names, owners, groups, permissions and loaders round trip");
            }
            increment("persistence_round_trips");
        }

        /**
         * Idempotent teardown. It withdraws queued logins and spawn preparations, cancels
         * reservations, and unclaims everything owned by test players or the server claim. It then
         * removes the players, closes the connections and restores rules, safety settings and
         * config.
         */
        void close() {
            if (closed) return;
            closed = true;
            // Queued joins and rejoins are withdrawn first so none can add a player during
            // teardown.
            for (ServerPlayer p : players) loginQueue().remove(p);
            for (OfflineSession session : offline.values()) loginQueue().remove(session);
            rejoinPreparations.values().forEach(PrepareSpawnTask::close);
            rejoinPreparations.clear();
            queuedRejoins.clear();
            // Pending reservations are cancelled before the unclaim pass below.
            for (ServerPlayer p : players) manager.safety().cancel(p, "reservation_cancel");
            new ClaimSafetySettings(0, 0, 0).apply();
            if (preparedLifecycle) config(TelreRenConfig.CLAIM_RADIUS, 0);
            // Iterates over a copy, because unclaiming removes entries from the map.
            for (ClaimEntry c : List.copyOf(data.claims().values())) {
                ServerPlayer owner = c.isServerClaim() ? players.get(adminIndex)
                        : players.stream().filter(p -> p.getUUID().toString().equals(c.owner)).findFirst().orElse(null);
                // Claims owned by anyone else are left alone, which is why the final count must
                // equal `baselineClaims`.
                if (owner == null) continue;
                if (!preparedLifecycle) owner.setPos(c.x * 16 + 8, 90, c.z * 16 + 8);
                manager.unclaimBatchStatus(owner, List.of(new ChunkPos(c.x, c.z)));
            }
            // Online players go through the player list; any other entity not yet removed is
            // discarded.
            for (ServerPlayer p : players) {
                if (online != null && online.contains(p)) level.getServer().getPlayerList().remove(p);
                else if (!p.isRemoved()) p.discard();
            }
            connections.forEach(RecordingConnection::closeRecording);
            data.serverRules(originalRules);
            originalSafety.apply();
            // Restores keys in the order they were first changed.
            originalConfig.forEach((key, value) -> key.set(value));
            // Refreshes chunk loading so loader tickets match the restored configuration.
            manager.chunkLoading().refresh();
        }

        /**
         * Writes the outcome as pretty-printed JSON to a file named by player count and logs a
         * summary line; a write failure is rethrown unchecked.
         */
        void report(boolean success, String failure) {
            List<Double> timings = actionMillis.stream().sorted().toList();
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("success", success);
            result.put("failure", failure);
            result.put("seed", 26_0926);
            result.put("players", playerCount);
            result.put("script_ticks", tick);
            result.put("world_ticks", level.getGameTime() - startedGameTime);
            result.put("minimum_online_players", minOnline);
            result.put("all_players_offline_ticks", allOfflineTicks);
            result.put("day_time_delta", level.getOverworldClockTime() - startedWorldTime);
            result.put("rounds", rounds);
            result.put("peak_claims", peakClaims);
            result.put("wall_seconds", (System.nanoTime() - started) / 1_000_000_000.0);
            result.put("counts", counts);
            result.put("packets_recorded", connections.stream().mapToLong(c -> c.packets).sum());
            // Median is the element at size / 2 of the sorted samples; a full day gives 240
            // samples, so index 120.
            result.put("action_batch_ms_p50", timings.isEmpty() ? 0.0 : timings.get(timings.size() / 2));
            // With 240 samples, the 95th percentile index is floor(239 × 0.95) = 227; an empty
            // list reports 0.
            result.put("action_batch_ms_p95", timings.isEmpty() ? 0.0 : timings.get((int) ((timings.size() - 1) * 0.95)));
            result.put("action_batch_ms_max", timings.isEmpty() ? 0.0 : timings.getLast());
            result.put("scope", "Scripted server player entities; real server ticks, gameMode placement/breaking/container and damage paths; recorded embedded connections, no networked clients or Forge payload negotiation. Twenty-player run uses vanilla logout saves and fresh entities loaded from player data on disk. Batch times include the harness, not full tick times.");
            try {
                // The relative path resolves against the process working directory.
                Files.writeString(Path.of(playerCount == 20
                                ? "twenty-player-result.json" : "five-player-result.json"),
                        new GsonBuilder().setPrettyPrinting().create().toJson(result));
            } catch (IOException ex) { throw new UncheckedIOException(ex); }
            LOG.info("BETTER_CLAIM_MULTIPLAYER_DAY_{}: players={}, ticks={}, rounds={}, assertions={}, peakClaims={}",
                    success ? "PASSED" : "FAILED", playerCount, tick, rounds, counts.get("assertions"), peakClaims);
        }
    }
}
