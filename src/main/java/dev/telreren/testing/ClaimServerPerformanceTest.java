/*
 * Drives a timed server scenario for 20 generated players across several server ticks, using tick
 * hooks installed by run, and writes the collected timings and check outcomes to a JSON file. The
 * after callback moves through the phase values 0, 3, 1 and 2 in that order: chunk preparation at
 * saved locations, queued or direct initial logins, bulk, explicit and incremental saves with disk
 * round-trip checks, then 20 rounds of paced logout and reconnect churn. The config flags
 * SMOOTH_PLAYER_AUTOSAVES and ASYNC_PLAYER_FILES are switched between steps and restored by
 * finish. Per-player save completions arrive through NativePlayerSaveProbe and are counted in a
 * shared map that several checks read.
 */
package dev.telreren.testing;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.AsyncPlayerStorage;
import dev.telreren.performance.IncrementalPlayerAutosave;
import dev.telreren.performance.QueuedLogins;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_29;
import net.minecraft.class_2960;
import net.minecraft.class_2985;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_3442;
import net.minecraft.class_3468;
import net.minecraft.class_5218;
import net.minecraft.class_8779;
import net.minecraft.class_8791;
import net.minecraft.class_9334;
import net.minecraft.server.MinecraftServer;

/// Measures player preparation, autosave, login and logout costs using 20 player fixtures and recorded connections.
///
/// 1.21.1 has no PrepareSpawnTask, so native region tickets and chunk futures are measured at each player's
/// saved location.
public final class ClaimServerPerformanceTest {
    private final net.minecraft.class_4516 helper;
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();
    private final List<LegacySpawnPreparation> preparations = new ArrayList<>();
    /**
     * Counts save-completion events per player id, filled by saved and cleared before each save
     * step whose completions are counted.
     */
    private final Map<UUID, Integer> saves = new HashMap<>();
    private final List<Double> preparingTicks = new ArrayList<>(), autosaveTicks = new ArrayList<>(), autosaveHooks = new ArrayList<>();
    /**
     * A LinkedHashMap, so the JSON written by finish lists keys in the order results were
     * recorded.
     */
    private final Map<String, Object> result = new LinkedHashMap<>();
    /**
     * Both flags are captured at construction, before any step changes them, so finish can put
     * them back.
     */
    private final boolean oldSmooth = TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.get();
    private final boolean oldAsync = TelreRenConfig.ASYNC_PLAYER_FILES.get();
    private final long started = System.nanoTime();
    private long tickStart, hookStart;
    /**
     * The value 3 runs between 0 and 1, so the numbers do not follow the run order; assertions
     * counts every check call whether it passes or fails.
     */
    private int phase, assertions; // phase: 0 preparation, 3 initial logins, 1 autosave, 2 paced churn
    private int saveTicks;
    private boolean done;
    private final List<Double> pacedTicks = new ArrayList<>(), pacedJoins = new ArrayList<>(), pacedLogouts = new ArrayList<>();
    private int churnTicks, churnRounds, churnPhase, churnPhaseTicks;
    private final List<LegacySpawnPreparation> churnPreparations = new ArrayList<>();
    private long churnStarted;
    /**
     * Joins go through the server login queue unless the telreren.directTestJoins system property
     * is true.
     */
    private final boolean queuedJoins = !Boolean.getBoolean("telreren.directTestJoins");
    /**
     * Decremented by restorePlayer; when it reaches 0, the current churn round's joins are
     * complete.
     */
    private int joinsRemaining;
    private double joinCpu;
    private final List<Double> singleJoins = new ArrayList<>();
    /**
     * Decremented by each initial join runnable; phase 3 keeps sampling ticks until it reaches 0.
     */
    private final List<Double> initialLoginTicks = new ArrayList<>(); private int initialRemaining;
    private ReferencePerformanceProfiler pacedProfiler;
    private final List<Map<String, Object>> pacedSlow = new ArrayList<>();

    private ClaimServerPerformanceTest(net.minecraft.class_4516 helper) {
        this.helper = helper;
        this.server = helper.method_35943().method_8503();
        // Name-based UUIDs give each fixture the same id on every run, so its files are found
        // again by id.
        for (int i = 0; i < 20; i++) {
            class_3222 player = new class_3222(server, helper.method_35943(), new GameProfile(UUID.nameUUIDFromBytes(("autosave-test-" + i).getBytes(StandardCharsets.UTF_8)), "SaveTest" + i), class_8791.method_53821());
            new ClaimMultiplayerStressTest.RecordingConnection(player);
            player.method_5875(true);
            // Places player i in the middle of column 2000 + 12i at z 32008, so homes are 12
            // columns apart; for example, i = 0 gives x = 32008.
            player.method_5814((2_000 + i * 12) * 16 + 8.0D, 90.0D, 32_008.0D);
            // A null lookup here means the chunk at the player's position is not loaded yet, so
            // the preparation phase starts from cold terrain.
            check(helper.method_35943().method_14178().method_21730(player.method_31476().field_9181, player.method_31476().field_9180) == null, "Starts with cold home terrain");
            playerStorage(server).method_262(player); this.players.add(player);
            // Each preparation starts at once with a no-op packet consumer; phase 0 ticks these
            // until all report loaded.
            LegacySpawnPreparation task = new LegacySpawnPreparation(player); task.start(packet -> {}); preparations.add(task);
        }
        result.put("fixture_setup_seconds", (System.nanoTime() - started) / 1_000_000_000.0D);
        if (Boolean.getBoolean("telreren.profileFullServer")) {
            this.pacedProfiler = new ReferencePerformanceProfiler(java.nio.file.Path.of("full-server-profile.jfr"));
        }
    }

    public static void run(net.minecraft.class_4516 helper) {
        ClaimServerPerformanceTest test = new ClaimServerPerformanceTest(helper);
        // Save events now reach saved; the combined after callback calls beforeHooks first, so
        // hookStart marks the start of the fixture's own work in the tick.
        NativePlayerSaveProbe.observer = test::saved;
        ClaimTestTickHooks.install(test.server, test::before, owner -> { test.beforeHooks(owner); test.after(owner); });
    }

    /**
     * Stamps the tick start and, when profiling, opens a profiler section labelled with the phase
     * and its next tick index.
     */
    public void before(MinecraftServer owner) { if (!done && owner == server) { tickStart = System.nanoTime(); if (pacedProfiler != null) pacedProfiler.begin(phase + 1, phase == 0 ? preparingTicks.size() + 1 : phase == 1 ? saveTicks + 1 : churnTicks + 1, phase == 0 ? "preparation" : phase == 1 ? "autosave" : phase == 3 ? "initial_logins" : "scenario"); } }
    public void beforeHooks(MinecraftServer owner) { if (!done && owner == server) hookStart = System.nanoTime(); }

    /**
     * Ignores ids not in the current players list, so saves of replaced or foreign entities do not
     * affect counts.
     */
    public void saved(UUID playerId) {
        if (done || players.stream().noneMatch(player -> player.method_5667().equals(playerId))) return;
        check(server.method_18854(), "Save completion events remain on the server thread");
        // Checks that the id's .dat file exists in the directory method_27050 returns for
        // class_5218.field_24182, so the completion event cannot fire before the write.
        check(java.nio.file.Files.isRegularFile(server.method_27050(class_5218.field_24182).resolve(playerId + ".dat")), "Save completion event runs after the file exists");
        saves.merge(playerId, 1, Integer::sum);
    }

    public void after(MinecraftServer owner) {
        if (done || owner != server) return;
        try {
            if (phase == 2) { pacedChurn(); return; }
            if (phase == 0) {
                boolean ready = true;
                // ready stays true only if every task reports loaded this tick; keepAlive is
                // called only on loaded tasks.
                for (LegacySpawnPreparation task : preparations) { boolean loaded = task.tick(); if (loaded) task.keepAlive(); ready &= loaded; }
                // A sample is skipped until before has stamped a tick start.
                if (tickStart != 0L) preparingTicks.add((System.nanoTime() - tickStart) / 1_000_000.0D);
                if (!ready) return;
                result.put("native_preparation_tick_ms", summary(preparingTicks));
                result.put("preparation_wall_seconds_including_fixture", (System.nanoTime() - started) / 1_000_000_000.0D);
                long firstMove = System.nanoTime();
                // Timed once, after all terrain is ready, and recorded as the first-movement cost.
                for (class_3222 player : players) player.method_14226();
                result.put("first_movement_20_players_ms", (System.nanoTime() - firstMove) / 1_000_000.0D);
                attachPlayers(); phase = 3; return;
            }
            if (phase == 3) {
                initialLoginTicks.add((System.nanoTime() - tickStart) / 1_000_000.0D);
                // Joins run through the login queue and may span several ticks; every tick until
                // the last join is sampled.
                if (initialRemaining > 0) return;
                result.put("initial_20_player_login_full_tick_ms", summary(initialLoginTicks));
                // Baseline: writes are made synchronous and earlier background writes are flushed
                // first, so this bulk method_14617 call must report exactly 20 save events.
                setValues(100);
                TelreRenConfig.ASYNC_PLAYER_FILES.set(false);
                storage().telreRen$flushWrites(); saves.clear();
                long bulk = System.nanoTime(); server.method_3760().method_14617();
                result.put("bulk_player_save_ms", (System.nanoTime() - bulk) / 1_000_000.0D);
                check(saves.values().stream().mapToInt(Integer::intValue).sum() == 20, "Bulk baseline saves each player");
                TelreRenConfig.ASYNC_PLAYER_FILES.set(true);
                List<Double> explicitSaves = new ArrayList<>();
                // Four rounds with bases 300, 400, 500 and 600; each must finish with no pending
                // writes, and disk XP must equal base + i, for example 502 for player 2 in round
                // three.
                for (int round = 0; round < 4; round++) {
                    setValues(300 + round * 100); saves.clear();
                    long explicit = System.nanoTime(); server.method_3760().method_14617();
                    explicitSaves.add((System.nanoTime() - explicit) / 1_000_000.0D);
                    check(storage().telreRen$pendingWrites() == 0 && saves.size() == 20, "Explicit production save returns only after all 20 players persisted");
                    for (int i = 0; i < players.size(); i++) verifyDisk(players.get(i), 300 + round * 100 + i);
                }
                result.put("explicit_async_player_save_20_players_ms", explicitSaves);
                saves.clear(); setValues(200); TelreRenConfig.ASYNC_PLAYER_FILES.set(true); TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(true);
                // With smoothing on, an automatic save must only queue 20 players and produce no
                // save events yet.
                automaticSave();
                check(queue().telreRen$pendingAutosaves() == 20 && saves.isEmpty(), "Real autoSave queues players without immediate bulk writes");
                // Added after queueing, so the last player's expected disk XP becomes 200 + 19 + 7
                // = 226, which shows the snapshot is taken when its turn comes, not when it is
                // queued.
                players.get(players.size() - 1).method_7255(7);
                phase = 1; return;
            }
            // Phase 1: each tick must submit exactly one queued player, so after the third tick 17
            // remain.
            autosaveTicks.add((System.nanoTime() - tickStart) / 1_000_000.0D); autosaveHooks.add((System.nanoTime() - hookStart) / 1_000_000.0D); saveTicks++;
            check(queue().telreRen$pendingAutosaves() == 20 - saveTicks, "Exactly one current player snapshot submitted per server tick");
            if (queue().telreRen$pendingAutosaves() != 0) return;
            result.put("incremental_player_save_full_tick_ms", summary(autosaveTicks));
            result.put("incremental_player_save_fixture_callback_ms", summary(autosaveHooks));
            storage().telreRen$flushWrites();
            check(saveTicks == 20 && saves.size() == 20, "20 snapshots captured in 20 ticks and all persisted on flush");
            // The last player's expected value includes the 7 XP added while its save was still
            // queued.
            for (int i = 0; i < players.size(); i++) verifyDisk(players.get(i), 200 + i + (i == players.size() - 1 ? 7 : 0));
            verifyImmediatePaths(); verifySnapshotsAndLogoutBurst(); TelreRenConfig.ASYNC_PLAYER_FILES.set(true); phase = 2; churnStarted = System.nanoTime();
            if (pacedProfiler == null && Boolean.getBoolean("telreren.profileServer")) pacedProfiler = new ReferencePerformanceProfiler(java.nio.file.Path.of("paced-profile.jfr"));
        } catch (Throwable failure) { result.put("success", false); result.put("failure", failure.toString()); finish(); helper.method_36003(1L, () -> helper.method_35995(failure.toString())); } finally { if (pacedProfiler != null) pacedProfiler.end(); if (!done) { long deadline = tickStart + (phase == 2 ? 50_000_000L : 5_000_000L); boolean interrupted = Thread.interrupted(); for (long remaining; (remaining = deadline - System.nanoTime()) > 0L; ) { java.util.concurrent.locks.LockSupport.parkNanos(remaining); interrupted |= Thread.interrupted(); } if (interrupted) Thread.currentThread().interrupt(); } }
    }

    /**
     * Adds players to the list's private players field, the UUID map and the world; the map and
     * field are reached by reflection, so a renamed field fails only at runtime.
     */
    private void attachPlayers() throws ReflectiveOperationException {
        java.lang.reflect.Field field = class_3324.class.getDeclaredField("players"); field.setAccessible(true);
        @SuppressWarnings("unchecked") List<class_3222> online = (List<class_3222>) field.get(server.method_3760());
        initialRemaining = players.size();
        for (class_3222 player : players) {
            Runnable join = () -> { online.add(player); playerMap(server).put(player.method_5667(), player); helper.method_35943().method_18213(player); initialRemaining--; };
            // The queued offer must return true; the !done supplier is passed with the join.
            if (queuedJoins) check(((QueuedLogins) server).telreRen$logins().offer(player, () -> !done, join), "Initial prepared login accepted"); else join.run();
        }
    }

    /**
     * From 0, method_7255(base + i) makes the field_7495 value that verifyDisk expects equal base
     * + i. Slot 9 gets an item of count i + 1 with a named component, the class_3468.field_15419
     * statistic for field_15428 is set to base + i, and every criterion of story/root is granted.
     */
    private void setValues(int base) {
        for (int i = 0; i < players.size(); i++) {
            class_3222 player = players.get(i);
            player.method_14252(0); player.method_14228(0); player.field_7495 = 0; player.method_7255(base + i);
            class_1799 item = new class_1799(class_1802.field_8477, i + 1); item.method_57379(class_9334.field_49631, class_2561.method_43470("Persistent " + i)); player.method_31548().method_5447(9, item);
            player.method_14248().method_15023(player, class_3468.field_15419.method_14956(class_3468.field_15428), base + i);
            class_8779 advancement = server.method_3851().method_12896(class_2960.method_60656("story/root"));
            // Without story/root in the server's list, neither this setup nor the later disk
            // checks can run, so it fails at once.
            if (advancement == null) throw new IllegalStateException("Missing vanilla advancement fixture");
            for (String criterion : advancement.comp_1920().comp_1915().keySet()) player.method_14236().method_12878(advancement, criterion);
        }
    }

    /**
     * Round-trips one player through storage: orElseThrow fails if nothing was saved. It loads the
     * data into a fresh entity and compares XP and slot 9, then reads the stats and advancement
     * JSON files by UUID and compares them with the live player.
     */
    private void verifyDisk(class_3222 player, int xp) {
        class_2487 saved = playerStorage(server).method_55789(player).orElseThrow();
        class_3222 restored = new class_3222(server, helper.method_35943(), player.method_7334(), class_8791.method_53821());
        restored.method_5651(saved); check(restored.field_7495 == xp, "Disk retains latest XP for " + player.method_5820());
        check(class_1799.method_7973(restored.method_31548().method_5438(9), player.method_31548().method_5438(9)), "Disk retains full item components");
        java.nio.file.Path statsPath = server.method_27050(class_5218.field_24181).resolve(player.method_5667() + ".json");
        class_3442 diskStats = new class_3442(server, statsPath.toFile());
        check(diskStats.method_15025(class_3468.field_15419.method_14956(class_3468.field_15428)) == player.method_14248().method_15025(class_3468.field_15419.method_14956(class_3468.field_15428)), "Statistics persist on disk");
        java.nio.file.Path advancementPath = server.method_27050(class_5218.field_24180).resolve(player.method_5667() + ".json");
        class_2985 diskAdvancements = new class_2985(server.method_3855(), server.method_3760(), server.method_3851(), advancementPath, restored);
        class_8779 root = server.method_3851().method_12896(class_2960.method_60656("story/root"));
        // method_12881 is called on the temporary advancement tracker once its check is done.
        check(diskAdvancements.method_12882(root).method_740(), "Advancement criteria persist on disk"); diskAdvancements.method_12881();
    }

    private void verifyImmediatePaths() throws ReflectiveOperationException {
        // Two automatic saves in a row must leave exactly 20 queued entries.
        automaticSave(); automaticSave();
        check(queue().telreRen$pendingAutosaves() == 20, "Repeated autosave does not duplicate or discard queued work");
        class_3222 leaving = players.get(players.size() - 1);
        // Logs out the last player with 11 more XP; 237 is 226 + 11, so logout must write the
        // newest state and drop its queued entry.
        leaving.method_7255(11); server.method_3760().method_14611(leaving);
        check(queue().telreRen$pendingAutosaves() == 19, "Logout removes redundant queued work");
        verifyDisk(leaving, 237); Map<UUID, class_3222> ids = playerMap(server);
        check(!ids.containsKey(leaving.method_5667()), "Logout removes online entity immediately");
        // A method_39218(true, true, true) save must empty the queue within the call.
        server.method_39218(true, true, true); check(queue().telreRen$pendingAutosaves() == 0, "Explicit save drains all pending work synchronously");
        automaticSave(); check(queue().telreRen$pendingAutosaves() == 19, "Auto mode queues again");
        // With smoothing off, an automatic save must produce 19 direct saves, one per player still
        // online, and queue nothing.
        TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(false); saves.clear(); automaticSave();
        check(queue().telreRen$pendingAutosaves() == 0 && saves.size() == 19, "Disabled optimization restores vanilla automatic full save");
    }

    /**
     * Sets the server's private telreRen$automaticSave flag only for the length of the save and
     * restores the earlier value in finally, even if the save throws.
     */
    private void automaticSave() throws ReflectiveOperationException {
        java.lang.reflect.Field context = MinecraftServer.class.getDeclaredField("telreRen$automaticSave");
        context.setAccessible(true);
        boolean previous = context.getBoolean(server); context.setBoolean(server, true);
        try { server.method_39218(true, false, false); } finally { context.setBoolean(server, previous); }
    }

    private AsyncPlayerStorage storage() { return (AsyncPlayerStorage) playerStorage(server); }

    private void verifySnapshotsAndLogoutBurst() {
        // Records XP and a method_7972 result for slot 9 before any change, for comparison with
        // what the storage loads.
        TelreRenConfig.ASYNC_PLAYER_FILES.set(true); class_3222 first = players.get(0); int snapshotXp = first.field_7495; class_1799 snapshotItem = first.method_31548().method_5438(9).method_7972();
        // Submits a write, then changes XP and the slot 9 stack; the load below must return the
        // values from before these changes.
        playerStorage(server).method_262(first); first.method_7255(37); first.method_31548().method_5438(9).method_7933(3);
        class_2487 data = playerStorage(server).method_55789(first).orElseThrow();
        class_3222 restored = new class_3222(server, helper.method_35943(), first.method_7334(), class_8791.method_53821()); restored.method_5651(data);
        check(restored.field_7495 == snapshotXp && class_1799.method_7973(snapshotItem, restored.method_31548().method_5438(9)), "Immediate load waits for a detached snapshot; later live XP/item changes do not leak into it");
        long begin = System.nanoTime();
        // Logs out every player still online (19, since the last one left earlier) and times
        // submission separately from the flush below.
        for (class_3222 player : players) if (server.method_3760().method_14602(player.method_5667()) == player) server.method_3760().method_14611(player);
        result.put("async_logout_19_players_submit_ms", (System.nanoTime() - begin) / 1_000_000.0D);
        begin = System.nanoTime(); storage().telreRen$flushWrites();
        result.put("async_logout_remaining_flush_ms", (System.nanoTime() - begin) / 1_000_000.0D);
        check(storage().telreRen$pendingWrites() == 0, "Full flush also saves disconnected players");
        for (class_3222 player : players) verifyDisk(player, player.field_7495);
        // Queues an async write, adds 2 XP, then saves synchronously with async off; disk must
        // hold the newer value and nothing may still be pending.
        playerStorage(server).method_262(first); first.method_7255(2); TelreRenConfig.ASYNC_PLAYER_FILES.set(false); playerStorage(server).method_262(first); verifyDisk(first, first.field_7495);
        check(storage().telreRen$pendingWrites() == 0, "Disabling background writes drains older work before synchronous saving");
    }

    private void pacedChurn() throws ReflectiveOperationException {
        long actionsStart = System.nanoTime(); churnTicks++; churnPhaseTicks++;
        // Churn round: wait 5 ticks, start 20 preparations, tick them until all load, queue 20
        // joins, wait 5 ticks after the joins finish, then log everyone out. churnPhase values run
        // 0, 1, 3, 2.
        if (churnPhase == 0 && churnPhaseTicks >= 5) { for (class_3222 player : players) { LegacySpawnPreparation p = new LegacySpawnPreparation(player); p.start(packet -> {}); churnPreparations.add(p); } churnPhase = 1; churnPhaseTicks = 0; }
        // ready can be true only in churnPhase 1; in other phases the tasks are only kept alive.
        boolean ready = churnPhase == 1; for (LegacySpawnPreparation task : churnPreparations) { if (churnPhase == 1) ready &= task.tick(); task.keepAlive(); }
        // Runnable cannot throw checked exceptions, so a reflection failure in restorePlayer is
        // rethrown as IllegalStateException.
        if (ready) { churnPhase = 3; joinsRemaining = players.size(); joinCpu = 0.0D; for (int i = 0; i < players.size(); i++) { int index = i; if (queuedJoins) { boolean accepted = ((QueuedLogins) server).telreRen$logins().offer(new Object(), () -> !done, () -> { try { restorePlayer(index); } catch (ReflectiveOperationException failure) { throw new IllegalStateException(failure); } }); check(accepted, "Login queue accepts each of the 20 test players"); } else restorePlayer(index); } }
        if (churnPhase == 3 && joinsRemaining == 0) { pacedJoins.add(joinCpu); churnPhase = 2; churnPhaseTicks = 0; }
        // Only entities still registered online are moved.
        for (class_3222 player : players) if (server.method_3760().method_14602(player.method_5667()) == player) player.method_14226();
        // Each player gains 1 XP before logout, so each round changes what the next reconnect must
        // restore.
        if (churnPhase == 2 && churnPhaseTicks >= 5) { long begin = System.nanoTime(); for (class_3222 player : players) { player.method_7255(1); server.method_3760().method_14611(player); } pacedLogouts.add((System.nanoTime() - begin) / 1_000_000.0D); churnRounds++; churnPreparations.forEach(LegacySpawnPreparation::close); churnPreparations.clear(); churnPhase = 0; churnPhaseTicks = 0; }
        double elapsed = (System.nanoTime() - tickStart) / 1_000_000.0D; pacedTicks.add(elapsed);
        // A tick over 50 ms is logged with its split: world_ms is the time before this callback
        // began, script_ms the callback's own time.
        if (elapsed > 50.0D) pacedSlow.add(Map.of("tick", churnTicks, "phase", churnPhase, "ms", elapsed, "world_ms", (actionsStart - tickStart) / 1_000_000.0D, "script_ms", (System.nanoTime() - actionsStart) / 1_000_000.0D));
        // Stops after 20 rounds, which is 20 × 20 = 400 reconnections.
        if (churnRounds < 20) return;
        result.put("queued_player_joins", queuedJoins);
        result.put("paced_20tps_churn_tick_ms", summary(pacedTicks)); result.put("paced_20_player_join_total_cpu_ms", summary(pacedJoins)); result.put("paced_single_player_join_ms", summary(singleJoins)); result.put("paced_20tps_20_player_logout_ms", summary(pacedLogouts)); result.put("paced_churn_wall_seconds", (System.nanoTime() - churnStarted) / 1_000_000_000.0D); result.put("paced_reconnections", churnRounds * players.size()); result.put("paced_ticks_over_50ms", pacedSlow);
        if (pacedProfiler != null) { pacedProfiler.end(); pacedProfiler.stop(); pacedProfiler = null; }
        // Final writes are flushed before the disk checks, outside the measured gameplay ticks.
        storage().telreRen$flushWrites(); for (class_3222 player : players) verifyDisk(player, player.field_7495);
        // success is set to true only here, and finish schedules completion only when it is true.
        result.put("success", true); result.put("assertions", assertions); result.put("legacy_native_ticket_preparation", true); result.put("legacy_automatic_save_context", true); result.put("original_source_sha256", "C2DF5A8615182F6E0AB005B0F7FC449C6D7731E2D70774E9ADCB79C4D0DACC19");
        result.put("native_spawn_preparation", false); result.put("full_tick_measurement", "MinecraftServer.tickServer HEAD to RETURN callback, includes native loader hooks; fixture callback end and pacing excluded");
        result.put("scope", "Native 1.21.1 region tickets/chunk futures at 20 saved locations; no PrepareSpawnTask exists in this version; recorded connections, no TCP login. 400 fresh-entity reconnects use the production login work queue unless directTestJoins is enabled. 50ms fixture pacing is outside the measured MinecraftServer HEAD/RETURN callback interval. Minecraft native optional-work budget is unchanged. Explicit final flushes are measured separately from gameplay. Join CPU totals span multiple ticks when queued."); finish();
    }

    /**
     * Builds a new entity from the saved data of the one it replaces. It must match that entity's
     * XP and slot 9 exactly, keep the statistic at 200 or more (the last setValues base), and keep
     * story/root done. The previous recording is closed before the swap.
     */
    private void restorePlayer(int index) throws ReflectiveOperationException {
        long begin = System.nanoTime(); class_3222 previous = players.get(index);
        class_3222 player = new class_3222(server, helper.method_35943(), previous.method_7334(), class_8791.method_53821()); new ClaimMultiplayerStressTest.RecordingConnection(player);
        class_2487 data = playerStorage(server).method_55789(player).orElseThrow(); player.method_5651(data);
        check(player.field_7495 == previous.field_7495 && class_1799.method_7973(player.method_31548().method_5438(9), previous.method_31548().method_5438(9)), "Paced reconnect preserves current XP and complete inventory item");
        check(player.method_14248().method_15025(class_3468.field_15419.method_14956(class_3468.field_15428)) >= 200, "Paced reconnect retains statistics");
        class_8779 root = server.method_3851().method_12896(class_2960.method_60656("story/root")); check(player.method_14236().method_12882(root).method_740(), "Paced reconnect retains advancement");
        ((ClaimMultiplayerStressTest.RecordingConnection) previous.field_13987).closeRecording(); player.method_5875(true); players.set(index, player);
        // The measured time covers loading, checks and registration, and is added both as a single
        // sample and to the round's join total.
        java.lang.reflect.Field field = class_3324.class.getDeclaredField("players"); field.setAccessible(true); @SuppressWarnings("unchecked") List<class_3222> online = (List<class_3222>) field.get(server.method_3760()); online.add(player); playerMap(server).put(player.method_5667(), player); helper.method_35943().method_18213(player); double millis = (System.nanoTime() - begin) / 1_000_000.0D; singleJoins.add(millis); joinCpu += millis; joinsRemaining--;
    }

    /**
     * Reads the player list's private playersByUUID map by reflection and wraps reflection
     * failures in IllegalStateException.
     */
    private static Map<UUID, class_3222> playerMap(MinecraftServer server) { try { java.lang.reflect.Field field = class_3324.class.getDeclaredField("playersByUUID"); field.setAccessible(true); @SuppressWarnings("unchecked") Map<UUID, class_3222> value = (Map<UUID, class_3222>) field.get(server.method_3760()); return value; } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); } }
    private static class_29 playerStorage(MinecraftServer server) { try { java.lang.reflect.Field field = class_3324.class.getDeclaredField("playerIo"); field.setAccessible(true); return (class_29) field.get(server.method_3760()); } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); } }
    /**
     * Casts the player list and storage to the TelreRen interfaces; a ClassCastException follows
     * if the runtime objects do not implement them.
     */
    private IncrementalPlayerAutosave queue() { return (IncrementalPlayerAutosave) server.method_3760(); }
    /**
     * Counts every check, including failing ones, in assertions.
     */
    private void check(boolean condition, String message) { helper.method_46226(condition, message); assertions++; }

    /**
     * done is set before cleanup, so later tick callbacks and save events do nothing. Cleanup
     * removes the hooks and observer, restores both flags, drops pending logins, logs out
     * registered players and closes recordings and preparations.
     */
    private void finish() { if (pacedProfiler != null) { pacedProfiler.end(); pacedProfiler.stop(); pacedProfiler = null; } done = true; ClaimTestTickHooks.clear(); NativePlayerSaveProbe.observer = null; TelreRenConfig.SMOOTH_PLAYER_AUTOSAVES.set(oldSmooth); TelreRenConfig.ASYNC_PLAYER_FILES.set(oldAsync);
        for (class_3222 player : players) { ((QueuedLogins) server).telreRen$logins().remove(player); if (server.method_3760().method_14602(player.method_5667()) == player) server.method_3760().method_14611(player); ((ClaimMultiplayerStressTest.RecordingConnection) player.field_13987).closeRecording(); }
        for (LegacySpawnPreparation task : preparations) task.close(); churnPreparations.forEach(LegacySpawnPreparation::close); churnPreparations.clear();
        // Writes pretty-printed JSON to server-performance-result.json in the working directory;
        // an IOException is rethrown unchecked.
        try { java.nio.file.Files.writeString(java.nio.file.Path.of("server-performance-result.json"), new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(result)); } catch (java.io.IOException exception) { throw new java.io.UncheckedIOException(exception); }
        if (Boolean.TRUE.equals(result.get("success"))) helper.method_36003(1L, helper::method_36036); }

    /**
     * Sorts a copy of the samples; p99 uses index (n − 1) × 0.99 rounded down, so 20 samples give
     * index 18, the second largest. An empty list reports 0 for max and p99.
     */
    private static Map<String, Object> summary(List<Double> values) { List<Double> sorted = values.stream().sorted().toList(); return Map.of("samples", sorted.size(), "max", sorted.isEmpty() ? 0D : sorted.get(sorted.size() - 1), "p99", sorted.isEmpty() ? 0D : sorted.get((int) ((sorted.size() - 1) * 0.99D)), "over_50ms", sorted.stream().filter(value -> value > 50.0D).count()); }
}
