/*
 * Drives a server performance game test for player storage through tick hooks installed by run:
 * before stamps each tick's start, and after advances a phase machine that moves 0 → 3 → 1 → 2.
 * Phase 0 ticks native spawn preparations for 20 fake players until their terrain loads. Phase 3
 * waits for the initial logins, times bulk and asynchronous saveAll, then queues a smoothed
 * autosave. Phase 1 expects one autosave snapshot per tick, and phase 2 runs 20 paced logout and
 * reconnect rounds, with disk checks that reload fresh entities. finish restores the two config
 * flags, detaches players and writes all timings to server-performance-result.json.
 */
package dev.telreren.forgetest;

import com.google.gson.GsonBuilder;
import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.QueuedLogins;
import dev.telreren.testing.ClaimTestTickHooks;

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
import java.util.concurrent.locks.LockSupport;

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
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.listener.EventListener;

import org.slf4j.LoggerFactory;

public final class ClaimServerPerformanceTest {
    private final GameTestHelper h;
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final List<PrepareSpawnTask> preparations = new ArrayList<>();
    /**
     * Count of SaveToFile events per test player, filled by saved; size() is how many distinct
     * players were saved, and the summed values are the total event count.
     */
    private final Map<UUID, Integer> saves = new HashMap<>();
    /**
     * Per-tick milliseconds for phase 0, measured from tickStart to the end of the preparation
     * loop.
     */
    private final List<Double> preparingTicks = new ArrayList<>();
    private final List<Double> autosaveTicks = new ArrayList<>();
    /**
     * Milliseconds from hookStart, stamped as the after callback begins, to the point phase 1
     * records the sample.
     */
    private final List<Double> autosaveHooks = new ArrayList<>();
    private final Map<String, Object> result = new LinkedHashMap<>();
    /**
     * Config values captured at construction so finish can restore them after the phases toggle
     * both flags.
     */
    private final boolean oldSmooth = TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.get();
    private final boolean oldAsync = TelreRenConfig.ASYNC_PLAYER_FILES.get();
    private final long started = System.nanoTime();
    private long tickStart;
    private long hookStart;
    /**
     * Phase order is 0 (spawn preparation), 3 (initial logins and explicit saves), 1 (incremental
     * autosave), 2 (paced churn); the numbers are not visited in numeric order.
     */
    private int phase;
    private int assertions;
    private int saveTicks;
    /**
     * Set by finish; every hook and the save listener return early once it is true.
     */
    private boolean done;
    private EventListener saveListener;
    private final List<Double> pacedTicks = new ArrayList<>();
    private final List<Double> pacedJoins = new ArrayList<>();
    private final List<Double> pacedLogouts = new ArrayList<>();
    private int churnTicks;
    private int churnRounds;
    /**
     * Churn sub-state: 0 waits with players offline, 1 ticks new preparations, 3 waits for the
     * joins, and 2 keeps players online before the logout burst.
     */
    private int churnPhase;
    private int churnPhaseTicks;
    private final List<PrepareSpawnTask> churnPreparations = new ArrayList<>();
    private long churnStarted;
    /**
     * True unless the system property telreren.directTestJoins is set, in which case joins run
     * inline instead of through the login queue.
     */
    private final boolean queuedJoins = !Boolean.getBoolean("telreren.directTestJoins");
    private int joinsRemaining;
    private double joinCpu;
    private final List<Double> singleJoins = new ArrayList<>();
    private final List<Double> initialLoginTicks = new ArrayList<>();
    /**
     * Initial logins still to run; each join action decrements it, and phase 3 waits for zero.
     */
    private int initialRemaining;
    private ReferencePerformanceProfiler pacedProfiler;
    private final List<Map<String, Object>> pacedSlow = new ArrayList<>();

    private ClaimServerPerformanceTest(GameTestHelper helper) {
        h = helper;
        server = helper.getLevel().getServer();
        // Players sit 12 chunks apart on chunk row z = 2000; for i = 1, x = (2000 + 12) * 16 + 8 =
        // 32200, block 8 of chunk 2012.
        for (int i = 0; i < 20; i++) {
            ServerPlayer player = new ServerPlayer(server, helper.getLevel(), new GameProfile(
                    UUID.nameUUIDFromBytes(("autosave-test-" + i).getBytes(StandardCharsets.UTF_8)),
                    "SaveTest" + i), ClientInformation.createDefault());
            // Later code casts player.connection to RecordingConnection, so this construction is
            // relied on to attach the connection to the player.
            new ClaimMultiplayerStressTest.RecordingConnection(player);
            player.setNoGravity(true);
            player.setPos((2000 + i * 12) * 16 + 8, 90, 32008);
            // The target chunk must not be loaded yet, so preparation timing includes real terrain
            // loading.
            check(helper.getLevel().getChunkSource()
                    .getChunkNow(player.chunkPosition().x(), player.chunkPosition().z()) == null,
                    "Starts with cold home terrain");
            // Writes the initial player file so the spawn preparation and later loadPlayerData
            // calls find saved data for each player.
            server.getPlayerList().getPlayerIo().save(player);
            players.add(player);
            PrepareSpawnTask preparation = new PrepareSpawnTask(server, player.nameAndId());
            // The packet sink discards everything, since no client is connected.
            preparation.start(packet -> {
            });
            preparations.add(preparation);
        }
        result.put("fixture_setup_seconds", (System.nanoTime() - started) / 1e9);
        // With telreren.profileFullServer set, profiling covers every phase; otherwise it can only
        // start later, for churn.
        if (Boolean.getBoolean("telreren.profileFullServer"))
            pacedProfiler = new ReferencePerformanceProfiler(Path.of("full-server-profile.jfr"));
    }

    public static void run(GameTestHelper helper) {
        var t = new ClaimServerPerformanceTest(helper);
        // The listener handle is kept so finish can remove it; the after hook stamps hookStart
        // first so phase 1 can time the callback itself.
        t.saveListener = PlayerEvent.SaveToFile.BUS.addListener(t::saved);
        ClaimTestTickHooks.install(t.server, t::before, owner -> {
            t.beforeHooks(owner);
            t.after(owner);
        });
    }

    public void before(MinecraftServer owner) {
        if (done || owner != server) return;
        tickStart = System.nanoTime();
        // Labels are preparation for phase 0, autosave for 1, initial_logins for 3 and scenario
        // otherwise; the tick index comes from the current phase's counter, so phase 3 reuses
        // churnTicks + 1, which is still 1.
        if (pacedProfiler != null)
            pacedProfiler.begin(phase + 1, phase == 0 ? preparingTicks.size() + 1
                            : phase == 1 ? saveTicks + 1 : churnTicks + 1,
                    phase == 0 ? "preparation" : phase == 1 ? "autosave"
                            : phase == 3 ? "initial_logins" : "scenario");
    }

    public void beforeHooks(MinecraftServer owner) {
        if (!done && owner == server) hookStart = System.nanoTime();
    }

    public void saved(PlayerEvent.SaveToFile event) {
        // Ignores saves of entities outside the fixture, and every save after finish.
        if (done || players.stream().noneMatch(p -> p.getUUID().equals(event.getEntity().getUUID()))) return;
        check(server.isSameThread(), "Save completion events remain on the server thread");
        check(Files.isRegularFile(server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(event.getEntity().getUUID() + ".dat")), "Save completion event runs after the file exists");
        // Fixture entries are replaced during churn but keep their UUIDs, so counts stay keyed per
        // fixture slot.
        saves.merge(event.getEntity().getUUID(), 1, Integer::sum);
    }

    public void after(MinecraftServer owner) {
        if (done || owner != server) return;
        try {
            // Churn runs on every tick once phase 2 starts; the finally block still paces it to 50
            // ms.
            if (phase == 2) { pacedChurn(); return; }
            if (phase == 0) {
                boolean ready = true;
                for (PrepareSpawnTask task : preparations) {
                    // ready stays true only if all 20 tasks report loaded in the same tick; loaded
                    // tasks get keepAlive while the rest continue.
                    boolean loaded = task.tick();
                    if (loaded) task.keepAlive();
                    ready &= loaded;
                }
                // tickStart is still zero if before has not run yet, and such a tick is not
                // recorded.
                if (tickStart != 0) preparingTicks.add((System.nanoTime() - tickStart) / 1e6);
                if (!ready) return;
                result.put("native_preparation_tick_ms", summary(preparingTicks));
                result.put("preparation_wall_seconds_including_fixture", (System.nanoTime() - started) / 1e9);
                long firstMove = System.nanoTime();
                // One doTick per player times first movement over the freshly loaded terrain
                // before the players are attached.
                for (ServerPlayer player : players) player.doTick();
                result.put("first_movement_20_players_ms", (System.nanoTime() - firstMove) / 1e6);
                attachPlayers();
                phase = 3;
                return;
            } else if (phase == 3) {
                // Initial logins may span several ticks; each waiting tick is recorded until the
                // counter reaches zero.
                initialLoginTicks.add((System.nanoTime() - tickStart) / 1e6);
                if (initialRemaining > 0) return;
                result.put("initial_20_player_login_full_tick_ms", summary(initialLoginTicks));
                // Baseline: synchronous writes with earlier queued writes flushed first, so the
                // timed saveAll covers only direct saves, and 20 events are expected, one per
                // player.
                setValues(100);
                TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
                storage().telreRen$flushWrites();
                saves.clear();
                long bulk = System.nanoTime();
                server.getPlayerList().saveAll();
                result.put("bulk_player_save_ms", (System.nanoTime() - bulk) / 1e6);
                check(saves.values().stream().mapToInt(Integer::intValue).sum() == 20, "Bulk baseline saves each player");
                TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
                var explicitSaves = new ArrayList<Double>();
                // Four rounds with bases 300, 400, 500 and 600; for example, round 2 expects
                // player 5 to hold 505 XP on disk as soon as saveAll returns.
                for (int round = 0; round < 4; round++) {
                    setValues(300 + round * 100);
                    saves.clear();
                    long explicit = System.nanoTime();
                    server.getPlayerList().saveAll();
                    explicitSaves.add((System.nanoTime() - explicit) / 1e6);
                    check(storage().telreRen$pendingWrites() == 0 && saves.size() == 20,
                            "Explicit production save returns only after all 20 players persisted");
                    for (int i = 0; i < players.size(); i++) verifyDisk(players.get(i), 300 + round * 100 + i);
                }
                result.put("explicit_async_player_save_20_players_ms", explicitSaves);
                saves.clear();
                // Values at base 200 are queued by one real autoSave call; no save event may fire
                // yet because smooth autosave only queues.
                setValues(200);
                TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
                TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(true);
                automaticSave();
                check(queue().telreRen$pendingAutosaves() == 20 && saves.isEmpty(),
                        "Real autoSave queues players without immediate bulk writes");
                // The last player gains 7 XP after queuing, so disk must later show 219 + 7 = 226,
                // which proves its snapshot is taken when its turn comes, not at queue time.
                players.getLast().giveExperiencePoints(7);
                phase = 1;
                return;
            } else {
                // Phase 1 expects one queued player submitted per tick, so after k ticks exactly
                // 20 - k remain.
                autosaveTicks.add((System.nanoTime() - tickStart) / 1e6);
                autosaveHooks.add((System.nanoTime() - hookStart) / 1e6);
                saveTicks++;
                check(queue().telreRen$pendingAutosaves() == 20 - saveTicks,
                        "Exactly one current player snapshot submitted per server tick");
                if (queue().telreRen$pendingAutosaves() != 0) return;
                result.put("incremental_player_save_full_tick_ms", summary(autosaveTicks));
                result.put("incremental_player_save_fixture_callback_ms", summary(autosaveHooks));
                // Submitted snapshots may still be writing; the flush makes all 20 visible before
                // the disk checks.
                storage().telreRen$flushWrites();
                check(saveTicks == 20 && saves.size() == 20, "20 snapshots captured in 20 ticks and all persisted on flush");
                for (int i = 0; i < players.size(); i++) verifyDisk(players.get(i), 200 + i + (i == 19 ? 7 : 0));
                verifyImmediatePaths();
                verifySnapshotsAndLogoutBurst();
                TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
                phase = 2;
                // churnStarted starts the wall clock for the 20 rounds; telreren.profileServer
                // enables profiling here only when full-server profiling is off.
                churnStarted = System.nanoTime();
                if (pacedProfiler == null && Boolean.getBoolean("telreren.profileServer"))
                    pacedProfiler = new ReferencePerformanceProfiler(Path.of("paced-profile.jfr"));
            }
        } catch (Throwable failure) {
            // Any failure ends the test: finish writes the result file with success false, so it
            // skips succeed, and the failure is reported one tick later.
            result.put("success", false);
            result.put("failure", failure.toString());
            finish();
            h.runAfterDelay(1, () -> h.fail(Component.literal(failure.toString())));
        } finally {
            // Closes this tick's profiler sample; after finish the profiler is already null.
            if (pacedProfiler != null) pacedProfiler.end();
            if (!done) {
                // Pace the tick: 50 ms during the churn phase, 5 ms otherwise, measured from the tick start
                long deadline = tickStart + (phase == 2 ? 50_000_000L : 5_000_000L);
                // The interrupt flag is cleared so parkNanos keeps sleeping until the deadline,
                // then restored on the thread afterwards.
                boolean interrupted = Thread.interrupted();
                // Remaining time is recomputed on every pass because parkNanos can return early.
                for (long remaining; (remaining = deadline - System.nanoTime()) > 0; ) {
                    LockSupport.parkNanos(remaining);
                    interrupted |= Thread.interrupted();
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    private void attachPlayers() throws ReflectiveOperationException {
        // PlayerList's players field is read reflectively so the prepared players join the online
        // list without a network login.
        Field field = PlayerList.class.getDeclaredField("players");
        field.setAccessible(true);
        List<ServerPlayer> online = (List<ServerPlayer>) field.get(server.getPlayerList());
        initialRemaining = players.size();
        for (ServerPlayer player : players) {
            // Each join adds the player to the online list, the UUID map and the level, and counts
            // down initialRemaining for phase 3.
            Runnable join = () -> {
                online.add(player);
                ReferenceCommonTests.playerMap(server).put(player.getUUID(), player);
                h.getLevel().addNewPlayer(player);
                initialRemaining--;
            };
            // Queued joins must be accepted; the condition passed with each one turns false once
            // finish runs.
            if (queuedJoins) check(((QueuedLogins) server).telreRen$logins().offer(player, () -> !done, join), "Initial prepared login accepted");
            else join.run();
        }
    }

    private void setValues(int base) {
        for (int i = 0; i < players.size(); i++) {
            ServerPlayer player = players.get(i);
            // XP is reset first so totalExperience equals exactly base + i; base 200 gives player
            // 3 a total of 203.
            player.setExperienceLevels(0);
            player.setExperiencePoints(0);
            player.totalExperience = 0;
            player.giveExperiencePoints(base + i);
            // Slot 9 gets i + 1 named diamonds, so disk checks compare both count and components.
            ItemStack item = new ItemStack(Items.DIAMOND, i + 1);
            item.set(DataComponents.CUSTOM_NAME, Component.literal("Persistent " + i));
            player.getInventory().setItem(9, item);
            player.getStats().setValue(player, Stats.CUSTOM.get(Stats.JUMP), base + i);
            AdvancementHolder advancement = server.getAdvancements().get(Identifier.withDefaultNamespace("story/root"));
            if (advancement == null) throw new IllegalStateException("Missing vanilla advancement fixture");
            // Every criterion of story/root is awarded so its progress is done; the method throws
            // if that advancement is absent.
            for (String criterion : advancement.value().criteria().keySet())
                player.getAdvancements().award(advancement, criterion);
        }
    }

    private void verifyDisk(ServerPlayer player, int xp) {
        // Stored data is loaded into a fresh entity, so only what reached disk is compared with
        // the live player.
        CompoundTag saved = server.getPlayerList().loadPlayerData(player.nameAndId()).orElseThrow();
        ServerPlayer restored = new ServerPlayer(server, h.getLevel(), player.getGameProfile(),
                ClientInformation.createDefault());
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LoggerFactory.getLogger(getClass()))) {
            restored.load(TagValueInput.create(reporter, restored.registryAccess(), saved));
        }
        check(restored.totalExperience == xp, "Disk retains latest XP for " + player.getPlainTextName());
        check(ItemStack.matches(restored.getInventory().getItem(9), player.getInventory().getItem(9)), "Disk retains full item components");
        // Statistics and advancements live in separate JSON files, read here through new counter
        // and tracker objects.
        Path statsPath = server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(player.getUUID() + ".json");
        var diskStats = new ServerStatsCounter(server, statsPath);
        check(diskStats.getValue(Stats.CUSTOM.get(Stats.JUMP)) == player.getStats().getValue(Stats.CUSTOM.get(Stats.JUMP)), "Statistics persist on disk");
        Path advancementPath = server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(player.getUUID() + ".json");
        var diskAdvancements = new PlayerAdvancements(server.getFixerUpper(), server.getPlayerList(),
                server.getAdvancements(), advancementPath, restored);
        AdvancementHolder root = server.getAdvancements().get(Identifier.withDefaultNamespace("story/root"));
        check(diskAdvancements.getOrStartProgress(root).isDone(), "Advancement criteria persist on disk");
        diskAdvancements.clearTriggers();
    }

    private void verifyImmediatePaths() throws ReflectiveOperationException {
        // Two autoSave calls in a row must leave exactly 20 queued, with no duplicates and no lost
        // entries.
        automaticSave();
        automaticSave();
        check(queue().telreRen$pendingAutosaves() == 20, "Repeated autosave does not duplicate or discard queued work");
        // The last player holds 226 XP here; 11 more makes 237, which must be on disk right after
        // remove returns, and its queued entry must be gone.
        ServerPlayer leaving = players.getLast();
        leaving.giveExperiencePoints(11);
        server.getPlayerList().remove(leaving);
        check(queue().telreRen$pendingAutosaves() == 19, "Logout removes redundant queued work");
        verifyDisk(leaving, 237);
        Map<UUID, ServerPlayer> ids = ReferenceCommonTests.playerMap(server);
        check(!ids.containsKey(leaving.getUUID()), "Logout removes online entity immediately");
        // saveEverything must leave no queued autosave behind when it returns.
        server.saveEverything(true, true, true);
        check(queue().telreRen$pendingAutosaves() == 0, "Explicit save drains all pending work synchronously");
        // With one player offline, a new autoSave queues 19.
        automaticSave();
        check(queue().telreRen$pendingAutosaves() == 19, "Auto mode queues again");
        // With smoothing off, autoSave saves all 19 online players at once and queues nothing.
        TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(false);
        saves.clear();
        automaticSave();
        check(queue().telreRen$pendingAutosaves() == 0 && saves.size() == 19,
                "Disabled optimization restores vanilla automatic full save");
    }

    private void automaticSave() throws ReflectiveOperationException {
        // autoSave is not public, so it is invoked reflectively to run the server's own autosave
        // path.
        Method method = MinecraftServer.class.getDeclaredMethod("autoSave");
        method.setAccessible(true);
        method.invoke(server);
    }

    /**
     * The player IO is cast to the interface that exposes the flush and the pending-write count.
     */
    private AsyncPlayerStorage storage() {
        return (AsyncPlayerStorage) server.getPlayerList().getPlayerIo();
    }

    private void verifySnapshotsAndLogoutBurst() {
        TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
        ServerPlayer first = players.getFirst();
        int snapshotXp = first.totalExperience;
        // Snapshot values are copied before the save; the live XP and item are changed right after
        // it is submitted.
        ItemStack snapshotItem = first.getInventory().getItem(9).copy();
        server.getPlayerList().getPlayerIo().save(first);
        first.giveExperiencePoints(37);
        first.getInventory().getItem(9).grow(3);
        // An immediate load must see the submitted snapshot, not the later live edits.
        CompoundTag data = server.getPlayerList().loadPlayerData(first.nameAndId()).orElseThrow();
        ServerPlayer restored = new ServerPlayer(server, h.getLevel(), first.getGameProfile(), ClientInformation.createDefault());
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LoggerFactory.getLogger(getClass()))) {
            restored.load(TagValueInput.create(reporter, restored.registryAccess(), data));
        }
        check(restored.totalExperience == snapshotXp && ItemStack.matches(snapshotItem, restored.getInventory().getItem(9)),
                "Immediate load waits for a detached snapshot; later live XP/item changes do not leak into it");
        long begin = System.nanoTime();
        // Only players still online are removed; the last one left earlier, so 19 logouts are
        // timed.
        for (ServerPlayer player : players)
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) server.getPlayerList().remove(player);
        result.put("async_logout_19_players_submit_ms", (System.nanoTime() - begin) / 1e6);
        begin = System.nanoTime();
        // The flush is timed apart from submission.
        storage().telreRen$flushWrites();
        result.put("async_logout_remaining_flush_ms", (System.nanoTime() - begin) / 1e6);
        check(storage().telreRen$pendingWrites() == 0, "Full flush also saves disconnected players");
        for (ServerPlayer player : players) verifyDisk(player, player.totalExperience);
        // A queued save is followed by 2 more XP and a synchronous save after background writes
        // are disabled; disk must hold the newer value and no older write may remain pending.
        server.getPlayerList().getPlayerIo().save(first);
        first.giveExperiencePoints(2);
        TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
        server.getPlayerList().getPlayerIo().save(first);
        verifyDisk(first, first.totalExperience);
        check(storage().telreRen$pendingWrites() == 0, "Disabling background writes drains older work before synchronous saving");
    }

    private void pacedChurn() throws ReflectiveOperationException {
        // actionsStart splits the tick into world time before this callback and script time inside
        // it.
        long actionsStart = System.nanoTime();
        churnTicks++;
        churnPhaseTicks++;
        // After five offline ticks, new spawn preparations start for every fixture player.
        if (churnPhase == 0 && churnPhaseTicks >= 5) {
            for (ServerPlayer player : players) {
                PrepareSpawnTask preparation = new PrepareSpawnTask(server, player.nameAndId());
                preparation.start(packet -> {
                });
                churnPreparations.add(preparation);
            }
            churnPhase = 1;
            churnPhaseTicks = 0;
        }
        // In sub-state 1 all preparations must report loaded in the same tick; in other sub-states
        // they are only kept alive.
        boolean ready = churnPhase == 1;
        for (PrepareSpawnTask task : churnPreparations) {
            if (churnPhase == 1) ready &= task.tick();
            task.keepAlive();
        }
        if (ready) {
            churnPhase = 3;
            joinsRemaining = players.size();
            joinCpu = 0;
            for (int i = 0; i < players.size(); i++) {
                int index = i;
                // Each queued join gets a fresh key and runs restorePlayer; reflection failures
                // are wrapped in IllegalStateException inside the action.
                if (queuedJoins) {
                    boolean accepted = ((QueuedLogins) server).telreRen$logins().offer(new Object(), () -> !done,
                            () -> {
                                try {
                                    restorePlayer(index);
                                } catch (ReflectiveOperationException failure) {
                                    throw new IllegalStateException(failure);
                                }
                            });
                    check(accepted, "Login queue accepts each of the 20 test players");
                } else restorePlayer(i);
            }
        }
        // joinCpu now sums the restore time of all 20 joins, which may span several ticks when
        // queued.
        if (churnPhase == 3 && joinsRemaining == 0) {
            pacedJoins.add(joinCpu);
            churnPhase = 2;
            churnPhaseTicks = 0;
        }
        // Only players currently in the player list are ticked.
        for (ServerPlayer player : players)
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) player.doTick();
        // After five online ticks, each player gains 1 XP and logs out, so the next reconnect must
        // load that new value; the round ends and the sub-state returns to 0.
        if (churnPhase == 2 && churnPhaseTicks >= 5) {
            long begin = System.nanoTime();
            for (ServerPlayer player : players) {
                player.giveExperiencePoints(1);
                server.getPlayerList().remove(player);
            }
            pacedLogouts.add((System.nanoTime() - begin) / 1e6);
            churnRounds++;
            churnPreparations.forEach(PrepareSpawnTask::close);
            churnPreparations.clear();
            churnPhase = 0;
            churnPhaseTicks = 0;
        }
        double elapsed = (System.nanoTime() - tickStart) / 1e6;
        pacedTicks.add(elapsed);
        // Ticks over 50 ms are recorded with world_ms, the time before this callback, and
        // script_ms, this method's own work.
        if (elapsed > 50) pacedSlow.add(Map.of("tick", churnTicks, "phase", churnPhase, "ms", elapsed,
                "world_ms", (actionsStart - tickStart) / 1e6,
                "script_ms", (System.nanoTime() - actionsStart) / 1e6));
        // Twenty rounds of 20 players give the 400 reconnects reported.
        if (churnRounds < 20) return;
        result.put("queued_player_joins", queuedJoins);
        result.put("paced_20tps_churn_tick_ms", summary(pacedTicks));
        result.put("paced_20_player_join_total_cpu_ms", summary(pacedJoins));
        result.put("paced_single_player_join_ms", summary(singleJoins));
        result.put("paced_20tps_20_player_logout_ms", summary(pacedLogouts));
        result.put("paced_churn_wall_seconds", (System.nanoTime() - churnStarted) / 1e9);
        result.put("paced_reconnections", churnRounds * players.size());
        result.put("paced_ticks_over_50ms", pacedSlow);
        if (pacedProfiler != null) {
            pacedProfiler.end();
            pacedProfiler.stop();
            pacedProfiler = null;
        }
        // Final flush, then every player's disk state must match its live XP.
        storage().telreRen$flushWrites();
        for (ServerPlayer player : players) verifyDisk(player, player.totalExperience);
        result.put("success", true);
        result.put("assertions", assertions);
        result.put("original_source_sha256", "C2DF5A8615182F6E0AB005B0F7FC449C6D7731E2D70774E9ADCB79C4D0DACC19");
        result.put("native_spawn_preparation", true);
        result.put("full_tick_measurement", "MinecraftServer.tickServer HEAD to RETURN callback, includes native loader hooks; fixture callback end and pacing excluded");
        result.put("scope", "Native PrepareSpawnTask at 20 saved locations; recorded connections, no TCP login. 400 fresh-entity reconnects use the production login work queue unless directTestJoins is enabled. 50ms fixture pacing is outside the measured MinecraftServer HEAD/RETURN callback interval. Minecraft native optional-work budget is unchanged. Explicit final flushes are measured separately from gameplay. Join CPU totals span multiple ticks when queued.");
        finish();
    }

    private void restorePlayer(int i) throws ReflectiveOperationException {
        // Builds a new entity from disk, checks it against the previous entity, then swaps it into
        // the fixture list.
        long begin = System.nanoTime();
        ServerPlayer previous = players.get(i);
        ServerPlayer player = new ServerPlayer(server, h.getLevel(), previous.getGameProfile(), ClientInformation.createDefault());
        new ClaimMultiplayerStressTest.RecordingConnection(player);
        CompoundTag data = server.getPlayerList().loadPlayerData(player.nameAndId()).orElseThrow();
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(LoggerFactory.getLogger(getClass()))) {
            player.load(TagValueInput.create(reporter, player.registryAccess(), data));
        }
        check(player.totalExperience == previous.totalExperience && ItemStack.matches(player.getInventory().getItem(9), previous.getInventory().getItem(9)), "Paced reconnect preserves current XP and complete inventory item");
        // The JUMP values last set by the base-200 round are 200 + i, so 200 is a lower bound for
        // every player.
        check(player.getStats().getValue(Stats.CUSTOM.get(Stats.JUMP)) >= 200, "Paced reconnect retains statistics");
        AdvancementHolder root = server.getAdvancements().get(Identifier.withDefaultNamespace("story/root"));
        check(player.getAdvancements().getOrStartProgress(root).isDone(), "Paced reconnect retains advancement");
        ((ClaimMultiplayerStressTest.RecordingConnection) previous.connection).closeRecording();
        player.setNoGravity(true);
        players.set(i, player);
        // Attach the restored player directly to the player list, bypassing the network login
        Field field = PlayerList.class.getDeclaredField("players");
        field.setAccessible(true);
        ((List<ServerPlayer>) field.get(server.getPlayerList())).add(player);
        ReferenceCommonTests.playerMap(server).put(player.getUUID(), player);
        h.getLevel().addNewPlayer(player);
        // The elapsed time counts toward both the single-join samples and this round's joinCpu;
        // joinsRemaining reaching zero moves churn to sub-state 2.
        double millis = (System.nanoTime() - begin) / 1e6;
        singleJoins.add(millis);
        joinCpu += millis;
        joinsRemaining--;
    }

    private IncrementalPlayerAutosave queue() {
        return (IncrementalPlayerAutosave) server.getPlayerList();
    }

    private void check(boolean value, String message) {
        // GameTestHelper.assertTrue throws on false, so assertions counts only checks that passed.
        h.assertTrue(value, Component.literal(message));
        assertions++;
    }

    private void finish() {
        if (pacedProfiler != null) {
            pacedProfiler.end();
            pacedProfiler.stop();
            pacedProfiler = null;
        }
        // done is set before cleanup so the hooks and the save listener ignore whatever these
        // removals trigger.
        done = true;
        ClaimTestTickHooks.clear();
        PlayerEvent.SaveToFile.BUS.removeListener(saveListener);
        TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(oldSmooth);
        TelreRenConfig.ASYNC_PLAYER_FILES.set(oldAsync);
        // Each player is withdrawn from the login queue, logged out if still online, and has its
        // recording closed.
        for (ServerPlayer player : players) {
            ((QueuedLogins) server).telreRen$logins().remove(player);
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) server.getPlayerList().remove(player);
            ((ClaimMultiplayerStressTest.RecordingConnection) player.connection).closeRecording();
        }
        for (PrepareSpawnTask preparation : preparations) preparation.close();
        churnPreparations.forEach(PrepareSpawnTask::close);
        churnPreparations.clear();
        try {
            // Results are pretty-printed in insertion order to server-performance-result.json in
            // the working directory.
            Files.writeString(Path.of("server-performance-result.json"), new GsonBuilder()
                    .setPrettyPrinting().create().toJson(result));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        // Success is signalled a tick later only when pacedChurn stored success true; the failure
        // path reports through its own delayed fail.
        if (Boolean.TRUE.equals(result.get("success"))) h.runAfterDelay(1, h::succeed);
    }

    private static Map<String, Object> summary(List<Double> values) {
        // The p99 index is (int)((n - 1) * 0.99); with 20 samples that is 18, the second largest,
        // and an empty list gives 0.0 for both max and p99.
        List<Double> sorted = values.stream().sorted().toList();
        return Map.of("samples", sorted.size(), "max", sorted.isEmpty() ? 0.0 : sorted.getLast(),
                "p99", sorted.isEmpty() ? 0.0 : sorted.get((int) ((sorted.size() - 1) * 0.99)),
                "over_50ms", sorted.stream().filter(value -> value > 50).count());
    }
}
