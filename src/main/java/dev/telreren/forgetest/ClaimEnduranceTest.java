/*
 * Drives a multi-day soak run from server tick hooks. run installs the before and after callbacks:
 * before stamps the tick start, and after measures the whole server tick and advances a state
 * machine. The first 1,200 ticks are an idle warm-up. After that, each day is started and ticked
 * until it closes, then a 200-tick cooldown ends in a GC checkpoint. Timing samples, per-day maps
 * and weak references to each day's players build up in shared fields. write dumps them to
 * endurance-result.json after every checkpoint and at the end. The run ends with helper.succeed
 * after the last checkpoint's assertions, or with helper.fail on any throwable.
 */
package dev.telreren.forgetest;

import com.google.gson.GsonBuilder;

import dev.telreren.testing.ClaimTestTickHooks;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extended multiplayer leak-and-performance campaign: runs a number of
 * accelerated stress days and records tick timings, heap usage and whether
 * retired player entities are still reachable.
 */
public final class ClaimEnduranceTest {
    private static final Logger LOG = LoggerFactory.getLogger(ClaimEnduranceTest.class);
    private final GameTestHelper helper;
    /**
     * Read from a system property. The constructor rejects values outside 1..100 before it sizes
     * the sample buffers from it.
     */
    private final int days = Integer.getInteger("telreren.enduranceDays", 20);
    /**
     * When set, each day waits in prepareHomes until the home chunks are loaded before it starts.
     */
    private final boolean prepareTerrain = Boolean.getBoolean("telreren.prepareStressTerrain");
    /**
     * Holds one home chunk and its load future per player. Both lists are filled on the first
     * prepareHomes call and cleared once a day starts, so the next day queues them again.
     */
    private final List<ChunkPos> preparing = new ArrayList<>();
    private final List<CompletableFuture<?>> preparationFutures = new ArrayList<>();
    /**
     * Timing of prepareHomes calls, kept in nanoseconds as a count, maximum, over-50 ms count and
     * sum. write reports them as a mean and maximum in milliseconds.
     */
    private long preparationTicks;
    private long preparationMax;
    private long preparationOver50;
    private long preparationNanos;

    private final List<Map<String, Object>> cycles = new ArrayList<>();
    private final Map<String, Long> totals = new TreeMap<>();
    /**
     * Weak references let the forced GC in checkpoint show which players from closed days are
     * still reachable.
     */
    private final List<WeakReference<ServerPlayer>> retired = new ArrayList<>();
    private final List<Map<String, Object>> slowTicks = new ArrayList<>();
    /**
     * Holds the idle ticks 201..1,200, which is exactly 1,000 samples.
     */
    private final Samples idle = new Samples(1_200);
    private final Samples scenario;
    private final Samples warm;
    private final Samples actions;
    private final Samples maintenance;
    private final Samples worldAndHooks;
    private final Samples warmWorldAndHooks;
    /**
     * Replaced at the start of each day, so its summary covers only that day's ticks. Its capacity
     * of 24,000 matches the world ticks credited per day.
     */
    private Samples cycleTicks = new Samples(24_000);
    private final long started = System.nanoTime();
    private long tickStart;
    /**
     * GC count and time at construction. checkpoint subtracts them so each report shows only the
     * collections made during the run.
     */
    private long gcAtStart;
    private long gcMillisAtStart;
    private ClaimMultiplayerStressTest.Day day;
    private int elapsedTicks;
    private int completed;
    private int cooldown;
    private boolean done;
    private Map<String, Object> current;

    private ClaimEnduranceTest(GameTestHelper helper) {
        this.helper = helper;
        if (days < 1 || days > 100) throw new IllegalArgumentException("enduranceDays must be 1..100");
        // Capacities match what is sampled: 24,000 scenario ticks per day and one action sample
        // every 100th day tick (240 per day). Maintenance gets roughly the cooldown ticks per day
        // plus slack. Samples.add throws past capacity, which ends the run through the catch block
        // in after.
        scenario = new Samples(days * 24_000);
        warm = new Samples(days * 24_000);
        actions = new Samples(days * 240);
        worldAndHooks = new Samples(days * 24_000);
        warmWorldAndHooks = new Samples(days * 24_000);
        maintenance = new Samples(days * 205 + 10);
        gcAtStart = gc(false);
        gcMillisAtStart = gc(true);
    }

    static void run(GameTestHelper helper) {
        ClaimEnduranceTest test = new ClaimEnduranceTest(helper);
        // Callbacks are bound to this instance. before and after both ignore any server other than
        // the test level's.
        ClaimTestTickHooks.install(helper.getLevel().getServer(), test::before, test::after);
    }

    public void before(MinecraftServer server) {
        // Stamped before the server tick so that after can measure the whole tick, world updates
        // and mod hooks included.
        if (!done && server == helper.getLevel().getServer()) tickStart = System.nanoTime();
    }
    public void after(MinecraftServer server) {
        if (done || server != helper.getLevel().getServer()) return;
        try {
            elapsedTicks++;
            // The first 1,200 ticks are an idle warm-up, and the first 200 of them are not
            // sampled. For example, tick 201 gives the first idle sample.
            if (elapsedTicks <= 1_200) {
                if (elapsedTicks > 200) idle.add(System.nanoTime() - tickStart);
                return;
            }
            if (day == null) {
                // Between days, the cooldown counts down and checkpoint runs when it reaches zero.
                // Once all days are complete no new day starts, and the last checkpoint ends the
                // run.
                if (cooldown > 0) {
                    if (--cooldown == 0) checkpoint();
                } else if (completed < days) {
                    // A false return means terrain is still loading. The tick is retried on the
                    // next call, and no maintenance sample is taken.
                    if (prepareTerrain && !prepareHomes()) return;
                    day = new ClaimMultiplayerStressTest.Day(helper, 20, completed + 1, false);
                    day.start();
                    cycleTicks = new Samples(24_000);
                    // Clearing here makes prepareHomes queue fresh tickets before the next day.
                    preparing.clear();
                    preparationFutures.clear();
                    LOG.info("BETTER_CLAIM_ENDURANCE_CYCLE_START {}/{}", completed + 1, days);
                }
                maintenance.add(System.nanoTime() - tickStart);
                return;
            }
            // Time up to here is the server's own work for this tick. Time from here on is the
            // scripted day.
            long scriptStart = System.nanoTime();
            day.tick();
            long nanos = System.nanoTime() - tickStart;
            // The closing tick counts as maintenance, not scenario. totals gains the day's counts,
            // 24,000 world ticks and the packet total, and each connection's player is tracked
            // weakly.
            if (day.closed) {
                maintenance.add(nanos);
                completed++;
                day.counts.forEach((name, value) -> totals.merge(name, value, Long::sum));
                totals.merge("world_ticks", 24_000L, Long::sum);
                totals.merge("packets_recorded", day.connections.stream().mapToLong(connection -> connection.packets).sum(), Long::sum);
                for (ClaimMultiplayerStressTest.RecordingConnection connection : day.connections) {
                    retired.add(new WeakReference<>(connection.player));
                }
                // checkpoint completes current after the cooldown and only then appends it to
                // cycles.
                current = new LinkedHashMap<>();
                current.put("day", completed);
                current.put("tick_ms", cycleTicks.summary());
                current.put("peak_claims", day.peakClaims);
                current.put("counts", new TreeMap<>(day.counts));
                current.put("claims_after_cleanup", day.data.claims().size());
                current.put("online_after_cleanup", server.getPlayerList().getPlayerCount());
                day = null;
                // The decrement reaching zero fires checkpoint on the 200th tick after close.
                cooldown = 200;
                return;
            }
            scenario.add(nanos); cycleTicks.add(nanos);
            worldAndHooks.add(scriptStart - tickStart);
            // Warm samples start with the third day (completed ≥ 2), which leaves out the first
            // two days.
            if (completed >= 2) warmWorldAndHooks.add(scriptStart - tickStart);
            if (completed >= 2) warm.add(nanos);
            // Ticks over 50 ms, the length of one tick at 20 TPS, are kept with their context.
            // write takes the over-100 ms subset from this same list.
            if (nanos > 50_000_000L) slowTicks.add(Map.of("day", completed + 1, "day_tick", day.tick,
                "ms", nanos / 1_000_000.0, "online", day.online.size(), "claims", day.data.claims().size(),
                "script_ms", (System.nanoTime() - scriptStart) / 1_000_000.0,
                "world_and_hooks_ms", (scriptStart - tickStart) / 1_000_000.0));
            // One sample every 100 day ticks, which gives the 240 per day sized in the
            // constructor.
            if (day.tick % 100 == 0) actions.add(nanos);
        } catch (Throwable failure) {
            done = true;
            if (day != null) { day.close(); day = null; }
            write(false, failure.toString());
            ClaimTestTickHooks.clear();
            helper.runAfterDelay(1L, () -> helper.fail(Component.literal("Endurance after day " + completed + ": " + failure)));
        }
    }


    /**
     * Returns true only when every home's load future has finished and all 49 chunks within radius
     * 3 of each home have their entities loaded. Each call is timed as one preparation tick.
     */
    private boolean prepareHomes() {
        ServerLevel level = helper.getLevel();
        ServerChunkCache source = level.getChunkSource();
        if (preparing.isEmpty()) {
            BlockPos origin = helper.absolutePos(new BlockPos(1, 1, 1));
            // One home chunk per player, loaded with a radius of 3 before the day starts.
            for (int i = 0; i < 20; i++) {
                // Homes sit 12 chunks apart along x, so the 7-chunk squares leave a 5-chunk gap
                // between them. For example, origin chunk x 0 gives home x values 4, 16, 28 and so
                // on up to 232.
                ChunkPos home = new ChunkPos(
                    (origin.getX() >> 4) + 4 + i * 12,
                    (origin.getZ() >> 4) + 4);
                preparing.add(home);
                preparationFutures.add(source.addTicketAndLoadWithRadius(TicketType.PLAYER_SPAWN, home, 3));
            }
        }
        // The ticket is added again on every call while waiting, not only when the home is first
        // queued.
        for (ChunkPos home : preparing) source.addTicketWithRadius(TicketType.PLAYER_SPAWN, home, 3);
        boolean ready = preparationFutures.stream().allMatch(CompletableFuture::isDone);
        // join rethrows a failed load here, and after turns that into a test failure.
        if (ready) preparationFutures.forEach(CompletableFuture::join);
        if (ready) for (ChunkPos home : preparing)
            for (int x = home.x() - 3; x <= home.x() + 3; x++)
                for (int z = home.z() - 3; z <= home.z() + 3; z++)
                    if (!level.areEntitiesLoaded(ChunkPos.pack(x, z))) ready = false;
        // Measured from tickStart, so the sample includes the server tick as well as this method.
        long elapsed = System.nanoTime() - tickStart;
        preparationTicks++;
        preparationNanos += elapsed;
        preparationMax = Math.max(preparationMax, elapsed);
        if (elapsed > 50_000_000L) preparationOver50++;
        return ready;
    }

    private void checkpoint() {
        // Requests a collection first, so the heap figure and the weak-reference counts reflect
        // what is still reachable.
        System.gc();
        long heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
        long retained = retired.stream().filter(ref -> ref.get() != null).count();
        // Counts every reference except the newest 140 entries. Any of these still alive fails the
        // final assertion.
        long olderRetained = retired.subList(0, Math.max(0, retired.size() - 140)).stream()
            .filter(ref -> ref.get() != null).count();
        current.put("heap_after_gc_bytes", heap);
        current.put("retired_player_entities_alive", retained);
        current.put("retired_entities_from_older_days_alive", olderRetained);
        long passiveRetained = passiveTickReferences();
        current.put("retired_entities_in_vanilla_passive_tick_list", passiveRetained);
        current.put("retired_player_entities_total", retired.size());
        current.put("jvm_threads", ManagementFactory.getThreadMXBean().getThreadCount());
        current.put("gc_count", gc(false) - gcAtStart);
        current.put("gc_time_ms", gc(true) - gcMillisAtStart);
        cycles.add(current);
        LOG.info("BETTER_CLAIM_ENDURANCE_CHECKPOINT: day={}, heapMiB={}, retiredAlive={}/{}, assertions={}",
            completed, heap / 1_048_576.0, retained, retired.size(), totals.get("assertions"));
        write(false, "running");
        // Final checks require no older references alive, at most 20 survivors, and every survivor
        // found in the passive tick list. With at least 10 days, the mean post-GC heap of days 3-5
        // is compared with that of the last three days. For example, with 20 days, cycles 2..4 are
        // compared with cycles 17..19.
        if (completed == days) {
            helper.assertTrue(olderRetained == 0 && retained <= 20 && retained == passiveRetained,
                Component.literal("Retired player references must not accumulate; remaining references must be accounted for in vanilla's passive tick list"));
            if (days >= 10) {
                double baseline = cycles.subList(2, 5).stream().mapToLong(c -> ((Number) c.get("heap_after_gc_bytes")).longValue()).average().orElseThrow();
                double ending = cycles.subList(days - 3, days).stream().mapToLong(c -> ((Number) c.get("heap_after_gc_bytes")).longValue()).average().orElseThrow();
                helper.assertTrue(ending - baseline < 256.0 * 1024 * 1024,
                    Component.literal("Post-GC heap growth exceeds the 256 MiB soak guard"));
            }
            // done makes after ignore further ticks. The final write and succeed run one tick
            // later.
            done = true;
            ClaimTestTickHooks.clear();
            helper.runAfterDelay(1L, () -> { write(true, ""); helper.succeed(); });
        }
    }
    private long passiveTickReferences() {
        try {
            // Reads the level's entity tick list and its passive map by field name through
            // reflection. A missing field surfaces as IllegalStateException.
            Field field = ServerLevel.class.getDeclaredField("entityTickList");
            field.setAccessible(true);
            Object tickList = field.get(helper.getLevel());
            Field passive = tickList.getClass().getDeclaredField("passive");
            passive.setAccessible(true);
            Collection<?> values = ((Map<?, ?>) passive.get(tickList)).values();
            // Counts the still-live retired players that appear among the passive map's values.
            return retired.stream().map(Reference::get).filter(Objects::nonNull)
                .filter(values::contains).count();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static long gc(boolean time) {
        return ManagementFactory.getGarbageCollectorMXBeans().stream()
            .mapToLong(bean -> Math.max(0L, time ? bean.getCollectionTime() : bean.getCollectionCount())).sum();
    }

    private void write(boolean success, String failure) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        result.put("failure", failure);
        result.put("requested_days", days);
        result.put("completed_days", completed);
        result.put("players_per_day", 20);
        // Derived as 20 per completed day, the same count passed to each Day.
        result.put("distinct_player_ids", completed * 20);
        result.put("wall_seconds", (System.nanoTime() - started) / 1_000_000_000.0);
        result.put("server_ticks_observed", elapsedTicks);
        result.put("counts", totals);
        result.put("idle_tick_ms", idle.summary());
        result.put("scenario_tick_ms", scenario.summary());
        result.put("warm_scenario_tick_ms_days_3_onward", warm.summary());
        result.put("action_tick_ms", actions.summary());
        result.put("world_and_hooks_tick_ms", worldAndHooks.summary());
        result.put("warm_world_and_hooks_tick_ms", warmWorldAndHooks.summary());
        result.put("maintenance_tick_ms", maintenance.summary());
        result.put("cycles", cycles);
        result.put("prepared_terrain_before_population", prepareTerrain);
        result.put("queued_logins_and_native_reconnect_preparation", prepareTerrain);
        result.put("teardown_teleports_through_cold_claims", !prepareTerrain);
        result.put("terrain_preparation_tick_ms", Map.of("samples", preparationTicks,
            "max", preparationMax / 1_000_000.0, "mean", preparationTicks == 0 ? 0.0 : preparationNanos / (1_000_000.0 * preparationTicks),
            "over_50ms", preparationOver50));
        result.put("ticks_over_50ms", slowTicks);
        // The cast relies on the ms values being doubles, as after stores them.
        result.put("ticks_over_100ms", slowTicks.stream().filter(tick -> (double) tick.get("ms") > 100.0).toList());
        result.put("jvm_max_heap_bytes", Runtime.getRuntime().maxMemory());
        result.put("processors", Runtime.getRuntime().availableProcessors());
        result.put("scope", "Accelerated GameTest server; prepared lifecycle uses 20 TPS pacing while reconnect preparation is outstanding. MinecraftServer HEAD-to-RETURN plus scripted action intervals include world ticking, mod hooks and scripted actions. Setup/teardown/diagnostic GC are separate. No TCP clients and no vanilla/FTB baseline.");
        try {
            // A relative path, so the file is written to the working directory and replaced on
            // every write.
            Files.writeString(Path.of("endurance-result.json"), new GsonBuilder().setPrettyPrinting().create().toJson(result));
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
        if (success) LOG.info("BETTER_CLAIM_ENDURANCE_PASSED: days={}, assertions={}", completed, totals.get("assertions"));
    }

    /**
     * Fixed-capacity buffer of nanosecond durations; summary reports them in milliseconds.
     */
    private static final class Samples {
        final long[] values; int size;
        Samples(int capacity) { values = new long[capacity]; }
        void add(long nanos) {
            if (size >= values.length) throw new IllegalStateException("Timing sample capacity exceeded");
            values[size++] = nanos;
        }
        Map<String, Object> summary() {
            // Sorts a copy so add can continue after a summary. Only the first size slots are
            // used.
            long[] sorted = Arrays.copyOf(values, size);
            Arrays.sort(sorted);
            LinkedHashMap<String, Object> result = new LinkedHashMap<>();
            result.put("samples", size);
            result.put("mean", Arrays.stream(sorted).average().orElse(0) / 1_000_000.0);
            result.put("p50", percentile(sorted, 0.50));
            result.put("p95", percentile(sorted, 0.95));
            result.put("p99", percentile(sorted, 0.99));
            result.put("max", percentile(sorted, 1.0));
            result.put("over_50ms", Arrays.stream(sorted).filter(n -> n > 50_000_000L).count());
            return result;
        }
        double percentile(long[] sorted, double q) {
            // Nearest rank by truncation: with 1,000 samples, p95 reads index 999 × 0.95 = 949,
            // and q = 1.0 gives the maximum. An empty buffer reports 0.
            return size == 0 ? 0.0 : sorted[(int) ((size - 1) * q)] / 1_000_000.0;
        }
    }
}
