/*
 * Drives a server game test that measures and checks player-data saving and login work on a live
 * server, advancing one step per server tick through listeners registered on the NeoForge bus. A
 * Pre listener stamps the tick start, and the lowest-priority Post listener runs the current
 * phase. The phases go from native spawn preparation of 20 fixture players (0), to their initial
 * logins (3), to a one-player-per-tick incremental autosave (1), then to 20 paced logout and
 * reconnect rounds (2). Each phase writes timing summaries into the shared result map and checks
 * disk contents through verifyDisk. On success or on any thrown failure, finish restores the two
 * config flags, detaches the players and writes the result map as JSON.
 */
package dev.telreren.gametest;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.QueuedLogins;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.PlayerList;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.LoggerFactory;

/**
 * Native server performance suite.
 *
 * <p>The terminal flush is measured separately from the gameplay-thread save
 * cost. The paced mode keeps 50ms inter-tick sleeps out of Pre/Post samples
 * and records the split for every slow tick.</p>
 */
final class ClaimServerPerformanceTest {
    private final GameTestHelper h;
    private final MinecraftServer server;
    /**
     * The 20 fixture players in index order; restorePlayer replaces entries with fresh entities
     * for the same profile, so index i always belongs to the same identity.
     */
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<PrepareSpawnTask> preparations = new ArrayList<>();
    /**
     * Count of SaveToFile events per fixture UUID since the last clear; checks read both its size
     * (distinct players saved) and its summed values (total saves).
     */
    private final Map<UUID, Integer> saves = new HashMap<>();
    /**
     * Per-tick millisecond samples: preparingTicks spans Pre to Post end during phase 0,
     * autosaveTicks the same span during phase 1, and autosaveHooks only the Post listener span
     * from beforeHooks to after.
     */
    private final List<Double> preparingTicks = new ArrayList<>();
    private final List<Double> autosaveTicks = new ArrayList<>();
    private final List<Double> autosaveHooks = new ArrayList<>();
    /**
     * Insertion-ordered so the JSON written by finish lists metrics in the order they were
     * measured.
     */
    private final Map<String, Object> result = new LinkedHashMap<>();
    /**
     * Config values read at construction, before any phase changes them, so finish can put them
     * back.
     */
    private final boolean oldSmooth = TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.get();
    private final boolean oldAsync = TelreRenConfig.ASYNC_PLAYER_FILES.get();
    private final long started = System.nanoTime();
    private long tickStart;
    private long hookStart;
    /**
     * Top-level step: 0 spawn preparation, 3 initial logins, 1 incremental autosave, 2 paced
     * churn, in that order of execution.
     */
    private int phase;
    /**
     * Number of check calls so far, reported in the result.
     */
    private int assertions;
    private int saveTicks;
    private boolean done;
    private final List<Double> pacedTicks = new ArrayList<>();
    private final List<Double> pacedJoins = new ArrayList<>();
    private final List<Double> pacedLogouts = new ArrayList<>();
    private int churnTicks;
    private int churnRounds;
    /**
     * Churn sub-state: 0 idles for 5 ticks then starts preparations, 1 ticks preparations until
     * all are ready, 3 waits for joins, 2 stays online for 5 ticks then logs everyone out.
     */
    private int churnPhase;
    private int churnPhaseTicks;
    private final List<PrepareSpawnTask> churnPreparations = new ArrayList<>();
    private long churnStarted;
    /**
     * True unless system property telreren.directTestJoins is true; when true, joins run inline
     * instead of through the server's login queue.
     */
    private final boolean queuedJoins =
            !Boolean.getBoolean("telreren.directTestJoins");
    /**
     * Outstanding joins in the current churn round, decremented by restorePlayer; joinCpu sums
     * their durations.
     */
    private int joinsRemaining;
    private double joinCpu;
    private final List<Double> singleJoins = new ArrayList<>();
    private final List<Double> initialLoginTicks = new ArrayList<>();
    /**
     * Initial logins not yet run; phase 3 waits until the join runnables bring this to zero.
     */
    private int initialRemaining;
    /**
     * Created only when system property telreren.profileFullServer or telreren.profileServer is
     * set; null otherwise, so every use is guarded.
     */
    private ClaimTestProfiler pacedProfiler;
    /**
     * One entry per paced tick above 50 ms, splitting server work before this listener from the
     * test's own work.
     */
    private final List<Map<String, Object>> pacedSlow = new ArrayList<>();

    /**
     * Builds 20 offline players, saves their initial files and starts native spawn preparation for
     * each; the listeners do the rest once run registers the instance.
     */
    private ClaimServerPerformanceTest(GameTestHelper h) {
        this.h = h;
        server = h.getLevel().getServer();
        for (int i = 0; i < 20; i++) {
            ServerPlayer p = new ServerPlayer(
                    server, h.getLevel(),
                    new GameProfile(UUID.nameUUIDFromBytes((
                            "autosave-test-" + i).getBytes(
                            StandardCharsets.UTF_8)), "SaveTest" + i),
                    ClientInformation.createDefault());
            // Attaches a recording connection; later code casts p.connection back to this type to
            // close it.
            new ClaimMultiplayerStressTest.RecordingConnection(p);
            p.setNoGravity(true);
            // Places player i at block x (2000 + 12i) * 16 + 8, the centre column of chunk x 2000
            // + 12i, so players sit 12 chunks apart; i = 0 gives x 32008 and i = 19 gives 35656,
            // with z 32008 in chunk z 2000.
            p.setPos((2_000 + i * 12) * 16 + 8, 90.0, 32_008.0);
            // Requires the home chunk to be unloaded, so preparation cannot reuse terrain that is
            // already in memory.
            check(h.getLevel().getChunkSource().getChunkNow(
                    p.chunkPosition().x(), p.chunkPosition().z()) == null,
                    "Starts with cold home terrain");
            // Writes a player file up front so later loads find saved data.
            server.getPlayerList().getPlayerIo().save(p);
            players.add(p);
            // Preparation starts immediately with a no-op packet sink; phase 0 ticks each task
            // until it reports loaded.
            PrepareSpawnTask task = new PrepareSpawnTask(
                    server, p.nameAndId());
            task.start(packet -> { });
            preparations.add(task);
        }
        result.put("fixture_setup_seconds",
                (System.nanoTime() - started) / 1_000_000_000.0);
        if (Boolean.getBoolean("telreren.profileFullServer")) {
            pacedProfiler = new ClaimTestProfiler(
                    Path.of("full-server-profile.jfr"));
        }
    }

    /**
     * Registration is the only wiring: all further work happens in the tick and save listeners
     * until finish unregisters the instance.
     */
    static void run(GameTestHelper h) {
        NeoForge.EVENT_BUS.register(new ClaimServerPerformanceTest(h));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void before(ServerTickEvent.Pre event) {
        // Ticks from another server on the bus, and ticks after finish, are ignored.
        if (done || event.getServer() != server) {
            return;
        }
        // Start of the measured interval; the matching end is taken in after at the lowest
        // priority, so any sleep between ticks falls outside it.
        tickStart = System.nanoTime();
        // Profiler label: phase 0 preparation, 1 autosave, 3 initial_logins, otherwise (phase 2)
        // scenario; the sample number is that phase's tick counter plus one, with churnTicks used
        // for both phases 2 and 3.
        if (pacedProfiler != null) pacedProfiler.begin(
                phase + 1,
                phase == 0
                        ? preparingTicks.size() + 1
                        : phase == 1 ? saveTicks + 1 : churnTicks + 1,
                phase == 0 ? "preparation"
                        : phase == 1 ? "autosave"
                        : phase == 3 ? "initial_logins" : "scenario");
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void beforeHooks(ServerTickEvent.Post event) {
        // Highest-priority Post stamp; after subtracts it to isolate the time spent in Post
        // listeners.
        if (!done && event.getServer() == server) {
            hookStart = System.nanoTime();
        }
    }

    @SubscribeEvent
    public void saved(PlayerEvent.SaveToFile event) {
        // Ignores saves of entities whose UUID is not a fixture player, and any save after finish.
        if (done || players.stream().noneMatch(
                p -> p.getUUID().equals(event.getEntity().getUUID()))) {
            return;
        }
        // The event must fire on the server thread even when writes run in the background.
        check(server.isSameThread(),
                "Save completion events remain on the server thread");
        // The UUID.dat file must already exist in the player directory when the event fires.
        check(java.nio.file.Files.isRegularFile(
                server.getPlayerList().getPlayerIo().getPlayerDir()
                        .toPath().resolve(event.getEntity()
                                .getUUID() + ".dat")),
                "Save completion event runs after the file exists");
        saves.merge(event.getEntity().getUUID(), 1, Integer::sum);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void after(ServerTickEvent.Post event) {
        if (done || event.getServer() != server) {
            return;
        }
        try {
            // Phase 2 has its own per-tick logic and timing, so it bypasses the sampling below.
            if (phase == 2) {
                pacedChurn();
                return;
            }
            if (phase == 0) {
                boolean ready = true;
                // Ticks every task on each tick and keeps loaded ones alive; ready is true only
                // when all 20 report loaded in the same tick.
                for (PrepareSpawnTask task : preparations) {
                    boolean loaded = task.tick();
                    if (loaded) task.keepAlive();
                    ready &= loaded;
                }
                // tickStart is zero until a Pre has been seen since registration, so a Post
                // arriving first records no sample.
                if (tickStart != 0) {
                    preparingTicks.add((System.nanoTime()
                            - tickStart) / 1_000_000.0);
                }
                if (!ready) return;
                result.put("native_preparation_tick_ms",
                        summary(preparingTicks));
                result.put("preparation_wall_seconds_including_fixture",
                        (System.nanoTime() - started) / 1_000_000_000.0);
                long firstMove = System.nanoTime();
                // First doTick of all 20 players after terrain is ready, timed as one batch.
                for (ServerPlayer p : players) p.doTick();
                result.put("first_movement_20_players_ms",
                        (System.nanoTime() - firstMove) / 1_000_000.0);
                attachPlayers();
                phase = 3;
                return;
            }
            if (phase == 3) {
                // Records every tick of phase 3, including the one where the last login completes;
                // with direct joins initialRemaining is already zero, giving one sample.
                initialLoginTicks.add((System.nanoTime()
                        - tickStart) / 1_000_000.0);
                if (initialRemaining > 0) return;
                result.put("initial_20_player_login_full_tick_ms",
                        summary(initialLoginTicks));
                // Baseline with values 100 + i and synchronous writes; the flush first drains
                // earlier background work so it is neither counted nor mixed into the timing.
                setValues(100);
                TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
                storage().telreRen$flushWrites();
                saves.clear();
                long bulk = System.nanoTime();
                server.getPlayerList().saveAll(); // Baseline: bulk synchronous save.
                result.put("bulk_player_save_ms",
                        (System.nanoTime() - bulk) / 1_000_000.0);
                // Summing counts instead of taking the map size means a player saved twice fails
                // the exact total of 20.
                check(saves.values().stream()
                        .mapToInt(Integer::intValue).sum() == 20,
                        "Bulk baseline saves each player");
                TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
                ArrayList<Double> explicitSaves = new ArrayList<>();
                // Four async rounds with bases 300, 400, 500, 600; saveAll must return with
                // nothing pending and each file at base + i, e.g. round 2 expects player 5 at 505.
                for (int round = 0; round < 4; round++) {
                    setValues(300 + round * 100);
                    saves.clear();
                    long explicit = System.nanoTime();
                    server.getPlayerList().saveAll();
                    explicitSaves.add((System.nanoTime()
                            - explicit) / 1_000_000.0);
                    check(storage().telreRen$pendingWrites() == 0
                            && saves.size() == 20,
                            "Explicit production save returns only after all 20 players persisted");
                    for (int i = 0; i < players.size(); i++) {
                        verifyDisk(players.get(i), 300 + round * 100 + i);
                    }
                }
                result.put("explicit_async_player_save_20_players_ms",
                        explicitSaves);
                // Sets up phase 1: values 200 + i, both features on, and one real autoSave that
                // must only queue all 20 players without writing any.
                saves.clear();
                setValues(200);
                TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
                TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(true);
                automaticSave();
                check(queue().telreRen$pendingAutosaves() == 20
                        && saves.isEmpty(),
                        "Real autoSave queues players without immediate bulk writes");
                // Changes the last queued player after queuing; the final disk check expects 219 +
                // 7 = 226 for it, so its snapshot must be taken when its turn comes, not when
                // autoSave ran.
                players.getLast().giveExperiencePoints(7);
                phase = 1;
                return;
            }
            // Phase 1 samples: the full Pre-to-Post span and the Post-listener span for each tick
            // while the autosave queue drains.
            autosaveTicks.add((System.nanoTime() - tickStart) / 1_000_000.0);
            autosaveHooks.add((System.nanoTime() - hookStart) / 1_000_000.0);
            saveTicks++;
            // Queue must shrink by exactly one per tick: after tick k, 20 - k entries remain.
            check(queue().telreRen$pendingAutosaves() == 20 - saveTicks,
                    "Exactly one current player snapshot submitted per server tick");
            if (queue().telreRen$pendingAutosaves() != 0) return;
            result.put("incremental_player_save_full_tick_ms",
                    summary(autosaveTicks));
            result.put("incremental_player_save_post_hooks_ms",
                    summary(autosaveHooks));
            // The flush happens after the samples are summarized, so write completion is excluded
            // from tick times.
            storage().telreRen$flushWrites(); // Terminal durability only.
            check(saveTicks == 20 && saves.size() == 20,
                    "20 snapshots captured in 20 ticks and all persisted on flush");
            for (int i = 0; i < players.size(); i++) {
                verifyDisk(players.get(i), 200 + i + (i == 19 ? 7 : 0));
            }
            // Both helpers run with background writes on; the flag is set again afterward because
            // verifySnapshotsAndLogoutBurst ends with it off.
            verifyImmediatePaths();
            verifySnapshotsAndLogoutBurst();
            TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
            // Enters churn; the shared ClaimTestPacing flag set here is cleared again by finish.
            phase = 2;
            churnStarted = System.nanoTime();
            ClaimTestPacing.enabled = true;
            // The paced profiler is created here only if a full-server profile was not already
            // started in the constructor.
            if (pacedProfiler == null && Boolean.getBoolean(
                    "telreren.profileServer")) {
                pacedProfiler = new ClaimTestProfiler(
                        Path.of("paced-profile.jfr"));
            }
        } catch (Throwable failure) {
            // Any failure, including a failed check, records the message, tears down through
            // finish and fails the test one tick later.
            result.put("success", false);
            result.put("failure", failure.toString());
            finish();
            h.runAfterDelay(1, () -> h.fail(Component.literal(
                    failure.toString())));
        } finally {
            // Closes the per-tick profiler sample opened in before; pacedChurn nulls the profiler
            // after its final end, so this is skipped then.
            if (pacedProfiler != null) pacedProfiler.end();
        }
    }

    /**
     * Makes the prepared players online without a network login by adding them to PlayerList's
     * private players list via reflection, to the UUID map and to the level; queued joins stay
     * valid only while the test is not done.
     */
    @SuppressWarnings("unchecked")
    private void attachPlayers()
            throws ReflectiveOperationException {
        Field field = PlayerList.class.getDeclaredField("players");
        field.setAccessible(true);
        List<ServerPlayer> online =
                (List<ServerPlayer>) field.get(server.getPlayerList());
        // Set before any join runs, since direct joins decrement it immediately.
        initialRemaining = players.size();
        for (final ServerPlayer p : players) {
            Runnable join = () -> {
                online.add(p);
                server.getPlayerList().getPlayersByUUID().put(p.getUUID(), p);
                h.getLevel().addNewPlayer(p);
                initialRemaining--;
            };
            if (queuedJoins) {
                // Each offer must be accepted; it is keyed by the player, which finish uses to
                // remove leftovers.
                check(((QueuedLogins) server).telreRen$logins().offer(
                        p, () -> !done, join),
                        "Initial prepared login accepted");
            } else join.run();
        }
    }

    /**
     * Resets and sets distinct, checkable values per player: XP and the jump statistic both become
     * base + i, slot 9 holds i + 1 named diamonds, and every story/root criterion is awarded.
     * Example: base 300, i = 4 gives 304 XP, 304 jumps and 5 diamonds named Persistent 4.
     */
    private void setValues(int base) {
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer p = players.get(i);
            // Zeroing level, points and total first makes totalExperience equal exactly base + i
            // after the award.
            p.setExperienceLevels(0);
            p.setExperiencePoints(0);
            p.totalExperience = 0;
            p.giveExperiencePoints(base + i);
            ItemStack item = new ItemStack(Items.DIAMOND, i + 1);
            item.set(DataComponents.CUSTOM_NAME,
                    Component.literal("Persistent " + i));
            p.getInventory().setItem(9, item);
            p.getStats().setValue(p, Stats.CUSTOM.get(Stats.JUMP), base + i);
            AdvancementHolder advancement = server.getAdvancements().get(
                    Identifier.withDefaultNamespace("story/root"));
            if (advancement == null) {
                throw new IllegalStateException("Missing vanilla advancement fixture");
            }
            for (String criterion : advancement.value()
                    .criteria().keySet()) p.getAdvancements().award(advancement, criterion);
        }
    }

    /**
     * Reads saved player data into a fresh entity and compares XP and slot 9 with the live player,
     * then checks the jump statistic and story/root progress from their own JSON files;
     * orElseThrow fails when no data is saved.
     */
    private void verifyDisk(ServerPlayer p, int xp) {
        CompoundTag saved = server.getPlayerList().loadPlayerData(p.nameAndId()).orElseThrow();
        ServerPlayer restored = new ServerPlayer(server, h.getLevel(), p.getGameProfile(), ClientInformation.createDefault());
        try (var reporter = new ProblemReporter.ScopedCollector(
                LoggerFactory.getLogger(getClass()))) {
            restored.load(TagValueInput.create(reporter, restored.registryAccess(), saved));
        }
        check(restored.totalExperience == xp, "Disk retains latest XP for " + p.getPlainTextName());
        check(ItemStack.matches(restored.getInventory().getItem(9), p.getInventory().getItem(9)),
                "Disk retains full item components");
        Path statsPath = server.getWorldPath(LevelResource.PLAYER_STATS_DIR)
                .resolve(p.getUUID() + ".json");
        ServerStatsCounter diskStats = new ServerStatsCounter(
                server, statsPath);
        check(diskStats.getValue(Stats.CUSTOM.get(Stats.JUMP)) == p.getStats().getValue(Stats.CUSTOM.get(Stats.JUMP)),
                "Statistics persist on disk");
        Path advancementPath = server.getWorldPath(
                LevelResource.PLAYER_ADVANCEMENTS_DIR)
                .resolve(p.getUUID() + ".json");
        PlayerAdvancements diskAdvancements = new PlayerAdvancements(
                server.getFixerUpper(), server.getPlayerList(),
                server.getAdvancements(), advancementPath, restored);
        AdvancementHolder root = server.getAdvancements().get(Identifier.withDefaultNamespace("story/root"));
        check(diskAdvancements.getOrStartProgress(root).isDone(), "Advancement criteria persist on disk");
        diskAdvancements.clearTriggers(); // Detach the temporary fixture from criterion triggers.
    }

    /**
     * Checks queue edge cases after phase 1 drained: repeated autoSave calls, logout of a queued
     * player, an explicit full save, and the vanilla path with smoothing off.
     */
    private void verifyImmediatePaths() throws ReflectiveOperationException {
        automaticSave();
        automaticSave();
        // Two more autoSave calls on an empty queue must leave exactly 20 entries, one per online
        // player.
        check(queue().telreRen$pendingAutosaves() == 20,
                "Repeated autosave does not duplicate or discard queued work");
        ServerPlayer leaving = players.getLast();
        leaving.giveExperiencePoints(11);
        // Removing the last player drops its queued entry, and its file must hold 237 XP: 219 from
        // setValues(200), plus 7 from phase 1, plus the 11 just given.
        server.getPlayerList().remove(leaving);
        check(queue().telreRen$pendingAutosaves() == 19,
                "Logout removes redundant queued work");
        verifyDisk(leaving, 237);
        Map<UUID, ServerPlayer> ids = server.getPlayerList().getPlayersByUUID();
        check(!ids.containsKey(leaving.getUUID()), "Logout removes online entity immediately");
        // An explicit full save must empty the queue before returning.
        server.saveEverything(true, true, true);
        check(queue().telreRen$pendingAutosaves() == 0,
                "Explicit save drains all pending work synchronously");
        automaticSave();
        // Only 19 players are online now, so autoSave queues 19.
        check(queue().telreRen$pendingAutosaves() == 19, "Auto mode queues again");
        TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(false);
        saves.clear();
        // With smoothing off, one autoSave writes all 19 at once and leaves nothing queued.
        automaticSave();
        check(queue().telreRen$pendingAutosaves() == 0 && saves.size() == 19,
                "Disabled optimization restores vanilla automatic full save");
    }

    /**
     * Invokes MinecraftServer's private autoSave by reflection so the real autosave entry point is
     * exercised.
     */
    private void automaticSave() throws ReflectiveOperationException {
        Method method = MinecraftServer.class.getDeclaredMethod("autoSave");
        method.setAccessible(true);
        method.invoke(server);
    }

    /**
     * The player IO object also implements AsyncPlayerStorage, which exposes pending-write counts
     * and flushing.
     */
    private AsyncPlayerStorage storage() {
        return (AsyncPlayerStorage) server.getPlayerList().getPlayerIo();
    }

    /**
     * Checks that an async save captures data at call time, times a logout burst and its flush,
     * and checks that turning background writes off drains older queued work first.
     */
    private void verifySnapshotsAndLogoutBurst() {
        TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
        ServerPlayer first = players.getFirst();
        int snapshotXp = first.totalExperience;
        ItemStack snapshotItem = first.getInventory().getItem(9).copy();
        // Saves first, then changes XP and the item; the load that follows must return the values
        // from before the change.
        server.getPlayerList().getPlayerIo().save(first);
        first.giveExperiencePoints(37); // Must not alter the detached saved bytes.
        first.getInventory().getItem(9).grow(3);
        CompoundTag data = server.getPlayerList().loadPlayerData(first.nameAndId())
                .orElseThrow();
        ServerPlayer restored = new ServerPlayer(server, h.getLevel(),
                first.getGameProfile(), ClientInformation.createDefault());
        try (var reporter = new ProblemReporter.ScopedCollector(
                LoggerFactory.getLogger(getClass()))) {
            restored.load(TagValueInput.create(reporter, restored.registryAccess(), data));
        }
        check(restored.totalExperience == snapshotXp
                && ItemStack.matches(snapshotItem, restored.getInventory().getItem(9)),
                "Immediate load waits for a detached snapshot; later live XP/item changes do not leak into it");
        long begin = System.nanoTime();
        for (ServerPlayer p : players) {
            // Only players still online are removed; the last one logged out earlier, so 19
            // logouts are timed.
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) server.getPlayerList().remove(p);
        }
        result.put("async_logout_19_players_submit_ms",
                (System.nanoTime() - begin) / 1_000_000.0);
        begin = System.nanoTime();
        storage().telreRen$flushWrites();
        result.put("async_logout_remaining_flush_ms",
                (System.nanoTime() - begin) / 1_000_000.0);
        check(storage().telreRen$pendingWrites() == 0,
                "Full flush also saves disconnected players");
        // Logout stores live values, so each file must equal the player's current totalExperience.
        for (ServerPlayer p : players) verifyDisk(p, p.totalExperience);

        // Queues an async write of the old value, adds 2 XP, then saves synchronously; the file
        // must hold the newer value with nothing pending, so the older async write cannot land
        // after the synchronous one.
        server.getPlayerList().getPlayerIo().save(first);
        first.giveExperiencePoints(2);
        TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
        server.getPlayerList().getPlayerIo().save(first);
        verifyDisk(first, first.totalExperience);
        check(storage().telreRen$pendingWrites() == 0,
                "Disabling background writes drains older work before synchronous saving");
    }

    /**
     * Runs one tick of reconnect churn: 5 idle ticks, spawn preparation for all 20, 20 joins of
     * fresh entities loaded from disk, 5 online ticks, then a logout of all 20; after 20 rounds,
     * 400 reconnects, results are recorded and finish runs.
     */
    private void pacedChurn() throws ReflectiveOperationException {
        // Marks where test actions begin, so the time since tickStart is server work done before
        // this listener.
        long actionsStart = System.nanoTime();
        churnTicks++;
        churnPhaseTicks++;
        if (churnPhase == 0 && churnPhaseTicks >= 5) {
            for (ServerPlayer p : players) {
                PrepareSpawnTask preparation = new PrepareSpawnTask(
                        server, p.nameAndId());
                preparation.start(packet -> { });
                churnPreparations.add(preparation);
            }
            churnPhase = 1;
            churnPhaseTicks = 0;
        }
        // Readiness is evaluated only in sub-phase 1; in other sub-phases tasks are just kept
        // alive.
        boolean ready = churnPhase == 1;
        for (PrepareSpawnTask task : churnPreparations) {
            if (churnPhase == 1) ready &= task.tick();
            task.keepAlive();
        }
        // True once, in the tick where every preparation first reports loaded; the sub-phase
        // switches to 3 before any join runs, so the joins are started only once.
        if (ready) {
            churnPhase = 3;
            joinsRemaining = players.size();
            joinCpu = 0;
            for (int i = 0; i < players.size(); i++) {
                final int index = i;
                if (queuedJoins) {
                    // Each join is queued under a fresh key object and runs only while the test is
                    // not done; a reflective failure is rethrown unchecked because the runnable
                    // cannot throw checked exceptions.
                    boolean accepted = ((QueuedLogins) server)
                            .telreRen$logins()
                            .offer(new Object(), () -> !done,
                            () -> {
                                try {
                                    restorePlayer(index);
                                } catch (ReflectiveOperationException failure) {
                                    throw new IllegalStateException(failure);
                                }
                            });
                    check(accepted, "Login queue accepts each of the 20 test players");
                } else restorePlayer(index);
            }
        }
        // With direct joins this passes in the same tick the joins ran.
        if (churnPhase == 3 && joinsRemaining == 0) {
            pacedJoins.add(joinCpu);
            churnPhase = 2;
            churnPhaseTicks = 0;
        }
        // Ticks only entities currently online, i.e. those the PlayerList maps to this exact
        // object.
        for (ServerPlayer p : players) {
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) p.doTick();
        }
        // After 5 online ticks each player gets 1 XP before logout, so the next restore checks
        // that the logout persisted that change.
        if (churnPhase == 2 && churnPhaseTicks >= 5) {
            long begin = System.nanoTime();
            for (ServerPlayer p : players) {
                p.giveExperiencePoints(1);
                server.getPlayerList().remove(p);
            }
            pacedLogouts.add((System.nanoTime() - begin) / 1_000_000.0);
            churnRounds++;
            // Preparations of this round are closed so the next round starts new ones.
            churnPreparations.forEach(PrepareSpawnTask::close);
            churnPreparations.clear();
            churnPhase = 0;
            churnPhaseTicks = 0;
        }
        double elapsed = (System.nanoTime() - tickStart) / 1_000_000.0;
        pacedTicks.add(elapsed);
        // A slow tick is split into world_ms, the time from Pre to this listener, and script_ms,
        // the test's own work.
        if (elapsed > 50.0) pacedSlow.add(Map.of(
                "tick", churnTicks, "phase", churnPhase,
                "ms", elapsed,
                "world_ms", (actionsStart - tickStart) / 1_000_000.0,
                "script_ms", (System.nanoTime() - actionsStart) / 1_000_000.0));
        // Until 20 rounds are done, results are only accumulated.
        if (churnRounds < 20) return;
        result.put("queued_player_joins", queuedJoins);
        result.put("paced_20tps_churn_tick_ms", summary(pacedTicks));
        result.put("paced_20_player_join_total_cpu_ms", summary(pacedJoins));
        result.put("paced_single_player_join_ms", summary(singleJoins));
        result.put("paced_20tps_20_player_logout_ms", summary(pacedLogouts));
        result.put("paced_churn_wall_seconds",
                (System.nanoTime() - churnStarted) / 1_000_000_000.0);
        result.put("paced_reconnections", churnRounds * players.size());
        result.put("paced_ticks_over_50ms", pacedSlow);
        if (pacedProfiler != null) {
            pacedProfiler.end();
            pacedProfiler.stop();
            pacedProfiler = null;
        }
        // The final flush is outside all tick samples; every file must then match the live XP.
        storage().telreRen$flushWrites();
        for (ServerPlayer p : players) verifyDisk(p, p.totalExperience);
        result.put("success", true);
        result.put("assertions", assertions);
        result.put("scope", "Native PrepareSpawnTask at 20 saved locations; recorded connections, no TCP login. 400 fresh-entity reconnects use the production login work queue unless directTestJoins is enabled. 50ms inter-tick pacing is outside the measured Pre/Post interval; optional world work has a 50ms budget. Explicit final flushes are measured separately from gameplay. Join CPU totals span multiple ticks when queued.");
        finish();
    }

    /**
     * Replaces player i with a new entity for the same profile loaded from disk, checks it against
     * the old entity, then puts it online the same way attachPlayers does and records the join
     * time.
     */
    private void restorePlayer(int i) throws ReflectiveOperationException {
        long begin = System.nanoTime();
        ServerPlayer previous = players.get(i);
        ServerPlayer p = new ServerPlayer(server, h.getLevel(),
                previous.getGameProfile(), ClientInformation.createDefault());
        new ClaimMultiplayerStressTest.RecordingConnection(p);
        CompoundTag data = server.getPlayerList().loadPlayerData(p.nameAndId()).orElseThrow();
        try (var reporter = new ProblemReporter.ScopedCollector(LoggerFactory.getLogger(getClass()))) {
            p.load(TagValueInput.create(reporter, p.registryAccess(), data));
        }
        check(p.totalExperience == previous.totalExperience
                && ItemStack.matches(p.getInventory().getItem(9), previous.getInventory().getItem(9)),
                "Paced reconnect preserves current XP and complete inventory item");
        // The jump statistic was last set to 200 + i by setValues, so any loaded value below 200
        // means statistics were lost.
        check(p.getStats().getValue(Stats.CUSTOM.get(Stats.JUMP)) >= 200,
                "Paced reconnect retains statistics");
        AdvancementHolder root = server.getAdvancements().get(
                Identifier.withDefaultNamespace("story/root"));
        check(p.getAdvancements().getOrStartProgress(root).isDone(),
                "Paced reconnect retains advancement");
        ((ClaimMultiplayerStressTest.RecordingConnection) previous.connection).closeRecording();
        p.setNoGravity(true);
        // Slot i now holds the new entity, so later rounds compare against it.
        players.set(i, p);
        @SuppressWarnings("unchecked") Field field = PlayerList.class.getDeclaredField("players");
        field.setAccessible(true);
        ((List<ServerPlayer>) field.get(server.getPlayerList())).add(p);
        server.getPlayerList().getPlayersByUUID().put(p.getUUID(), p);
        h.getLevel().addNewPlayer(p);
        // Duration covers the disk load, the checks and the attach.
        double millis = (System.nanoTime() - begin) / 1_000_000.0;
        singleJoins.add(millis);
        joinCpu += millis;
        joinsRemaining--;
    }

    /**
     * PlayerList also implements IncrementalPlayerAutosave, which exposes the pending autosave
     * count.
     */
    private IncrementalPlayerAutosave queue() {
        return (IncrementalPlayerAutosave) server.getPlayerList();
    }

    /**
     * Every check goes through the helper's assertion, which throws on false; after turns that
     * into a recorded failure.
     */
    private void check(boolean value, String message) {
        h.assertTrue(value, Component.literal(message));
        assertions++;
    }

    /**
     * Single teardown for success and failure: stops the profiler, clears pacing, marks done and
     * unregisters before restoring config, so no listener reacts to the cleanup; then detaches
     * players, closes preparation tasks and writes server-performance-result.json.
     */
    private void finish() {
        if (pacedProfiler != null) {
            pacedProfiler.end();
            pacedProfiler.stop();
            pacedProfiler = null;
        }
        ClaimTestPacing.enabled = false;
        done = true;
        NeoForge.EVENT_BUS.unregister(this);
        TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(oldSmooth);
        TelreRenConfig.ASYNC_PLAYER_FILES.set(oldAsync);
        for (ServerPlayer p : players) {
            ((QueuedLogins) server).telreRen$logins().remove(p);
            if (server.getPlayerList().getPlayer(p.getUUID()) == p) {
                server.getPlayerList().remove(p);
            }
            ((ClaimMultiplayerStressTest.RecordingConnection) p.connection).closeRecording();
        }
        for (PrepareSpawnTask task : preparations) task.close();
        churnPreparations.forEach(PrepareSpawnTask::close);
        churnPreparations.clear();
        try {
            Files.writeString(
                    Path.of("server-performance-result.json"),
                    new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Only a result marked successful schedules success; the failure path schedules its own
        // fail.
        if (Boolean.TRUE.equals(result.get("success"))) {
            h.runAfterDelay(1, h::succeed);
        }
    }

    /**
     * Reports sample count, maximum, p99 and how many samples exceed 50 ms; the p99 index is (size
     * - 1) * 0.99 truncated, so 20 samples use index 18 and 100 samples use index 98. Empty input
     * reports 0.0 for max and p99.
     */
    private static Map<String, Object> summary(List<Double> values) {
        List<Double> sorted = values.stream().sorted().toList();
        return Map.of("samples", sorted.size(),
                "max", sorted.isEmpty() ? 0.0 : sorted.getLast(),
                "p99", sorted.isEmpty() ? 0.0 : sorted.get(
                        (int) ((sorted.size() - 1) * 0.99)),
                "over_50ms", sorted.stream().filter(n -> n > 50).count());
    }
}
