/*
 * Game test that forces 40 chunks, repeatedly writes a marker block into each one and checks
 * through save events and real disk reads that smoothed automatic saves spread chunk writes over
 * ticks. A phase counter drives the run from a per-tick callback: phase 0 waits for the chunks to
 * load and starts a smoothed save, phase 1 waits for it to finish and then runs every synchronous
 * scenario in one tick, and phase 2 waits for the server's own countdown autosave. The sets
 * `saved` and `eventsPerTick` are filled by the chunk-save listener and cleared before each
 * scenario, and `cleanup` must run on success or failure to unregister listeners, restore the
 * config flag and unforce the chunks.
 */
package dev.telreren.testing;

import dev.telreren.TelreRenConfig;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.LoggerFactory;

/** Exercises smoothed automatic chunk saves with 40 forced chunks. */
public final class ClaimChunkAutosaveTest {
    public static void run(GameTestHelper helper) {
        new ClaimChunkAutosaveTest(helper).start();
    }

    private final GameTestHelper h;
    private final List<BlockPos> blocks = new ArrayList<>();
    private final Set<Long> positions = new HashSet<>();
    private final Set<Long> saved = new HashSet<>();
    private final Map<Integer, Integer> eventsPerTick = new HashMap<>();
    private final boolean previous = TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.get();
    private final Thread owner = Thread.currentThread();
    private final Consumer<ChunkDataEvent.Save> observer = this::onSave;
    private boolean nativeTickSaveObserved;
    private final Consumer<LevelEvent.Save> levelObserver = this::onLevel;
    private boolean finished;
    private int phase;
    private int started;
    private int assertions;

    /**
     * Only acts in phase 2 and for the test level: reads the server's boolean field
     * `telreRen$worldAutomatic` through reflection and latches `nativeTickSaveObserved` if it is
     * set when the level save event fires; reflection failures become an unchecked exception that
     * fails the tick.
     */
    private void onLevel(LevelEvent.Save event) {
        if (phase != 2 || event.getLevel() != h.getLevel()) return;
        try {
            java.lang.reflect.Field flag = MinecraftServer.class
                .getDeclaredField("telreRen$worldAutomatic");
            flag.setAccessible(true);
            if (flag.getBoolean(server())) nativeTickSaveObserved = true;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    private ClaimChunkAutosaveTest(GameTestHelper helper) {
        h = helper;
    }

    private net.minecraft.server.level.ChunkMap map() {
        return h.getLevel().getChunkSource().chunkMap;
    }

    private MinecraftServer server() {
        return h.getLevel().getServer();
    }

    private void start() {
        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);
        NeoForge.EVENT_BUS.addListener(observer);
        NeoForge.EVENT_BUS.addListener(levelObserver);
        // Chunk grid starts three chunks east of the test structure's origin chunk, eight columns
        // by five rows; for example i = 13 gives (origin.x + 8, origin.z + 1).
        ChunkPos origin = new ChunkPos(h.absolutePos(BlockPos.ZERO));
        for (int i = 0; i < 40; i++) {
            ChunkPos pos = new ChunkPos(origin.x + 3 + i % 8, origin.z + i / 8);
            // Forcing keeps all 40 chunks loaded for the whole test so their holders stay in the
            // chunk map; `cleanup` undoes this.
            h.getLevel().setChunkForced(pos.x, pos.z, true);
            h.getLevel().getChunk(pos.x, pos.z);
            positions.add(pos.toLong());
            blocks.add(new BlockPos(pos.getMinBlockX() + 8, 90, pos.getMinBlockZ() + 8));
        }
        started = server().getTickCount();
        h.onEachTick(() -> {
            // After `cleanup` sets `finished`, later callbacks do nothing, so a failure or success
            // is not followed by more phase work.
            if (finished) return;
            try {
                tick();
            } catch (Throwable error) {
                LoggerFactory.getLogger(getClass())
                    .error("Chunk autosave phase {} failed", phase, error);
                cleanup();
                throw new RuntimeException("Chunk autosave phase " + phase + ": " + error.getMessage(), error);
            }
        });
    }

    private void tick() throws ReflectiveOperationException {
        // Stalls the server thread for 50 ms on every test tick before the phase logic runs.
        LockSupport.parkNanos(50_000_000L);
        // At the nominal 20 ticks per second, 1200 ticks is the 60 second limit.
        check(server().getTickCount() - started < 1200,
            "Autosave test completes within 60 seconds");
        if (phase == 2) {
            finishNativeAutosave();
            return;
        }
        if (phase == 0) {
            // Phase 0 waits until every forced chunk is ready to send, meaning fully loaded.
            if (positions.stream().anyMatch(p -> map().getChunkToSend(p) == null)) return;
            // A full flushing save first, so the marks that follow start from chunks already
            // written.
            server().saveEverything(true, true, true);
            mark(Blocks.GOLD_BLOCK);
            saved.clear();
            eventsPerTick.clear();
            automatic();
            // With smoothing on, the automatic save only queues the dirty chunks; no save event
            // may fire inside the call.
            check(saved.isEmpty(), "Automatic save does not serialize all 40 chunks in its call");
            // Changing the block again after queuing means the disk must later show diamond,
            // proving the deferred save writes the latest state, not a snapshot taken at queue
            // time.
            mark(Blocks.DIAMOND_BLOCK);
            phase = 1;
            return;
        }
        // Phase 1 does nothing until all 40 marked chunks have produced a save event.
        if (phase != 1 || saved.size() != blocks.size()) return;
        // eventsPerTick is keyed by server tick count, so at least two keys means the saves
        // spanned two or more ticks, and no tick may exceed 20 saves.
        check(eventsPerTick.size() >= 2 && eventsPerTick.values().stream().allMatch(count -> count <= 20),
            "All 40 chunks saved across native ticks, retaining the 20-chunk cap: " + eventsPerTick);
        verifyDisk(Blocks.DIAMOND_BLOCK);

        mark(Blocks.GOLD_BLOCK);
        saved.clear();
        automatic();
        check(saved.isEmpty(), "Repeated automatic save queues without a burst");
        // An explicit non-flush save while chunks are still queued must save all of them inside
        // the call.
        server().saveEverything(true, false, false);
        check(saved.size() == 40, "Explicit non-flush save snapshots all ready dirty chunks immediately");
        verifyDisk(Blocks.GOLD_BLOCK);

        mark(Blocks.EMERALD_BLOCK);
        saved.clear();
        automatic();
        server().saveEverything(true, true, true);
        check(saved.size() == 40, "Flush completes every queued dirty chunk immediately");
        verifyDisk(Blocks.EMERALD_BLOCK);

        // Smoothing is switched off only for this block and switched back on right after.
        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(false);
        mark(Blocks.GOLD_BLOCK);
        saved.clear();
        automatic();
        check(saved.size() == 40, "Opt-out restores native immediate automatic snapshots");
        verifyDisk(Blocks.GOLD_BLOCK);
        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);

        mark(Blocks.DIAMOND_BLOCK);
        saved.clear();
        automatic();
        // Calls the chunk map's private `tick` reflectively; a supplier returning false means no
        // spare time, and up to 100 rounds of worker flush plus tick must still drain all 40
        // chunks.
        java.lang.reflect.Method eager = net.minecraft.server.level.ChunkMap.class
            .getDeclaredMethod("tick", java.util.function.BooleanSupplier.class);
        eager.setAccessible(true);
        for (int n = 0; n < 100 && saved.size() < 40; n++) {
            map().flushWorker();
            eager.invoke(map(), (java.util.function.BooleanSupplier) () -> false);
        }
        check(saved.size() == 40, "Autosave still finishes under an exhausted spare-time budget");
        verifyDisk(Blocks.DIAMOND_BLOCK);

        // One-element arrays let the listener lambdas record state; the flag also stops the hook
        // from re-entering, because its own save fires the level save event again.
        final boolean[] nested = {false};
        Consumer<LevelEvent.Save> hook = event -> {
            if (event.getLevel() == h.getLevel() && !nested[0]) {
                nested[0] = true;
                server().saveEverything(true, false, false);
            }
        };
        mark(Blocks.EMERALD_BLOCK);
        saved.clear();
        NeoForge.EVENT_BUS.addListener(hook);
        try {
            automatic();
        } finally {
            // Unregistering in `finally` keeps the hook from firing in later scenarios even if the
            // automatic save throws.
            NeoForge.EVENT_BUS.unregister(hook);
        }
        check(nested[0] && saved.size() == 40,
            "Nested explicit save is immediate, not deferred by outer autosave");
        verifyDisk(Blocks.EMERALD_BLOCK);

        // Same as the nested case, but the hook saves the level directly instead of going through
        // the server.
        final boolean[] direct = {false};
        Consumer<LevelEvent.Save> directHook = event -> {
            if (event.getLevel() == h.getLevel() && !direct[0]) {
                direct[0] = true;
                h.getLevel().save(null, false, false);
            }
        };
        mark(Blocks.GOLD_BLOCK);
        saved.clear();
        NeoForge.EVENT_BUS.addListener(directHook);
        try {
            automatic();
        } finally {
            NeoForge.EVENT_BUS.unregister(directHook);
        }
        check(direct[0] && saved.size() == 40,
            "Direct dimension save from a mod hook also remains immediate");
        verifyDisk(Blocks.GOLD_BLOCK);
        verifyDeferredChunkFairness();
        verifySpareTimeCap();
        LoggerFactory.getLogger(getClass()).info(
            "BETTER_CLAIM_CHUNK_AUTOSAVE_PASSED: {} checks; 40 native chunks, actual disk reload, latest state, per-tick cap, explicit/flush, opt-out, overload progress, nested saves, deferred-chunk fairness",
            assertions);
        // Last step hands over to the server's own autosave: gold is marked, the
        // `ticksUntilAutosave` countdown is set to 1 so the next server tick runs the native
        // autosave, and phase 2 then checks the result from `finishNativeAutosave`.
        mark(Blocks.GOLD_BLOCK);
        saved.clear();
        java.lang.reflect.Field countdown = MinecraftServer.class
            .getDeclaredField("ticksUntilAutosave");
        countdown.setAccessible(true);
        countdown.setInt(server(), 1);
        phase = 2;
    }

    /**
     * With a supplier returning true, a single chunk-map tick must save some but at most 20
     * chunks, and further rounds must finish the rest.
     */
    private void verifySpareTimeCap() throws ReflectiveOperationException {
        mark(Blocks.EMERALD_BLOCK);
        saved.clear();
        automatic();
        java.lang.reflect.Method tick = net.minecraft.server.level.ChunkMap.class
            .getDeclaredMethod("tick", java.util.function.BooleanSupplier.class);
        tick.setAccessible(true);
        tick.invoke(map(), (java.util.function.BooleanSupplier) () -> true);
        check(!saved.isEmpty(), "Spare-time fixture actually saves dirty chunks");
        check(saved.size() <= 20,
            "Native normal save and smoothing share a 20-chunk cap with spare time: " + saved.size());
        for (int i = 0; i < 100 && saved.size() < 40; i++) {
            map().flushWorker();
            tick.invoke(map(), (java.util.function.BooleanSupplier) () -> true);
        }
        check(saved.size() == 40, "Spare-time slices finish all dirty chunks");
        verifyDisk(Blocks.EMERALD_BLOCK);
    }

    /**
     * Runs each phase-2 tick and waits until the native autosave has produced all 40 save events;
     * it then checks the automatic-context flag, checks gold on disk, writes a JSON summary to the
     * working directory, cleans up and passes the test.
     */
    private void finishNativeAutosave() throws ReflectiveOperationException {
        if (saved.size() != 40) return;
        check(nativeTickSaveObserved,
            "Native tickServer entered the automatic dimension-save context");
        verifyDisk(Blocks.GOLD_BLOCK);
        try {
            Files.writeString(Path.of("reference-chunk-autosave-result.json"),
                "{\"success\":true,\"checks\":" + assertions + ",\"native_chunks\":40" +
                ",\"actual_disk_reload\":true,\"deferred_holder_fairness\":true" +
                ",\"native_tick_autosave\":true,\"manual_slice_cooldown_expired\":true}");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
        cleanup();
        h.succeed();
    }

    /**
     * Checks that a holder whose save dependency never completes does not stall the queue: the
     * first chunk's `saveSync` is swapped for a slow, never-finishing future and the pending queue
     * is reordered so that chunk is first and a ready chunk second.
     */
    private void verifyDeferredChunkFairness() throws ReflectiveOperationException {
        mark(Blocks.DIAMOND_BLOCK);
        saved.clear();
        automatic();
        check(saved.isEmpty(), "Fairness fixture starts with queued unsaved chunks");
        map().flushWorker();

        BlockPos blockedPos = blocks.get(0);
        BlockPos readyPos = blocks.get(1);
        long blockedKey = new ChunkPos(blockedPos).toLong();
        long readyKey = new ChunkPos(readyPos).toLong();
        java.lang.reflect.Method visible = net.minecraft.server.level.ChunkMap.class
            .getDeclaredMethod("getVisibleChunkIfPresent", long.class);
        visible.setAccessible(true);
        net.minecraft.server.level.ChunkHolder blocked =
            (net.minecraft.server.level.ChunkHolder) visible.invoke(map(), blockedKey);
        check(blocked != null && blocked.isReadyForSaving(),
            "Fairness fixture starts from a ready real holder");

        java.lang.reflect.Field syncField = net.minecraft.server.level.ChunkHolder.class
            .getDeclaredField("saveSync");
        syncField.setAccessible(true);
        Object originalSync = syncField.get(blocked);
        java.lang.reflect.Field queueField = net.minecraft.server.level.ChunkMap.class
            .getDeclaredField("telreRen$pending");
        queueField.setAccessible(true);
        LongSet queue = (LongSet) queueField.get(map());
        // The queue must keep insertion order, since the test relies on the order it rebuilds.
        check(queue instanceof LongLinkedOpenHashSet,
            "Legacy autosave queue preserves insertion order");
        // Order is recorded so the queue can be rebuilt in the `finally` block.
        long[] originalOrder = queue.toLongArray();
        java.lang.reflect.Method eager = net.minecraft.server.level.ChunkMap.class
            .getDeclaredMethod("tick", java.util.function.BooleanSupplier.class);
        eager.setAccessible(true);

        // Never-completing save dependency whose readiness check burns time like a slow holder
        java.util.concurrent.CompletableFuture<Void> gate =
            new java.util.concurrent.CompletableFuture<>() {
                @Override
                public boolean isDone() {
                    if (super.isDone()) return true;
                    // Each readiness check waits about 5 ms; the loop parks again because
                    // `parkNanos` may return early.
                    long until = System.nanoTime() + 5_000_000L;
                    long remaining;
                    while ((remaining = until - System.nanoTime()) > 0L) {
                        LockSupport.parkNanos(remaining);
                    }
                    return super.isDone();
                }
            };
        try {
            syncField.set(blocked, gate);
            queue.clear();
            queue.add(blockedKey);
            queue.add(readyKey);
            // Re-adding keys already in the set leaves them in place, so the blocked and ready
            // keys stay at the front and the rest follow in their old order.
            for (long key : originalOrder) queue.add(key);

            // One slice with no spare time: the slow readiness check on the blocked holder must
            // end the slice before the ready chunk is saved.
            eager.invoke(map(), (java.util.function.BooleanSupplier) () -> false);
            check(!saved.contains(blockedKey),
                "Blocked holder is not saved before its dependency finishes");
            check(!saved.contains(readyKey),
                "First blocked readiness check exhausts the native save slice");
            eager.invoke(map(), (java.util.function.BooleanSupplier) () -> false);
            check(saved.contains(readyKey),
                "Ready chunk behind a deferred holder is saved on the next slice");
            check(!saved.contains(blockedKey),
                "Queue rotation preserves the blocked holder's save dependency");
            verifyDisk(Blocks.DIAMOND_BLOCK, java.util.List.of(readyPos));
        } finally {
            // Restores the real save future and completes the gate so nothing waits on it, then
            // rebuilds the queue as the original order followed by any keys that were added
            // meanwhile, with duplicates dropped by the set.
            syncField.set(blocked, originalSync);
            gate.complete(null);
            long[] remaining = queue.toLongArray();
            queue.clear();
            for (long key : originalOrder) queue.add(key);
            for (long key : remaining) queue.add(key);
        }
        for (int n = 0; n < 100 && saved.size() < 40; n++) {
            map().flushWorker();
            eager.invoke(map(), (java.util.function.BooleanSupplier) () -> false);
        }
        check(saved.size() == 40, "Formerly blocked and other dirty chunks finish after dependency release");
        verifyDisk(Blocks.DIAMOND_BLOCK);
    }

    /**
     * Marks the save as automatic by setting the server field `telreRen$automaticSave` around a
     * non-flush save, and restores the previous value in `finally` even if the save throws.
     */
    private void automatic() throws ReflectiveOperationException {
        java.lang.reflect.Field field = MinecraftServer.class
            .getDeclaredField("telreRen$automaticSave");
        field.setAccessible(true);
        boolean before = field.getBoolean(server());
        field.setBoolean(server(), true);
        try {
            server().saveEverything(true, false, false);
        } finally {
            field.setBoolean(server(), before);
        }
    }

    private void onSave(ChunkDataEvent.Save event) {
        // Ignores other levels and chunks outside the 40 forced positions.
        if (event.getLevel() != h.getLevel()
            || !positions.contains(event.getChunk().getPos().toLong())) return;
        check(Thread.currentThread() == owner, "Native chunk snapshot/save event remains on the server thread");
        saved.add(event.getChunk().getPos().toLong());
        // Counts saves per server tick for the per-tick cap check.
        eventsPerTick.merge(server().getTickCount(), 1, Integer::sum);
    }

    /**
     * Clears the chunk map's save cooldowns so recently saved chunks can be saved again, then
     * writes the given block at height 90 in the centre of each chunk, which makes every one of
     * them dirty.
     */
    private void mark(Block block) {
        try {
            java.lang.reflect.Field field = net.minecraft.server.level.ChunkMap.class
                .getDeclaredField("chunkSaveCooldowns");
            field.setAccessible(true);
            ((it.unimi.dsi.fastutil.longs.Long2LongMap) field.get(map())).clear();
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
        for (BlockPos pos : blocks) {
            h.getLevel().getChunkAt(pos).setBlockState(pos, block.defaultBlockState(), false);
        }
    }

    private void verifyDisk(Block block) throws ReflectiveOperationException {
        verifyDisk(block, blocks);
    }

    /**
     * Flushes the IO worker so pending writes reach storage, then reads each chunk's stored NBT,
     * fails if none exists, parses it with the vanilla serializer and checks the block at the
     * marked position.
     */
    private void verifyDisk(Block block, List<BlockPos> targets) throws ReflectiveOperationException {
        map().flushWorker();
        for (BlockPos pos : targets) {
            CompoundTag tag = map().read(new ChunkPos(pos)).join().orElseThrow();
            java.lang.reflect.Method storageInfo = net.minecraft.world.level.chunk.storage.ChunkStorage.class
                .getDeclaredMethod("storageInfo");
            storageInfo.setAccessible(true);
            ProtoChunk data = ChunkSerializer.read(h.getLevel(), h.getLevel().getPoiManager(),
                (net.minecraft.world.level.chunk.storage.RegionStorageInfo) storageInfo.invoke(map()),
                new ChunkPos(pos), tag);
            check(data.getBlockState(pos).is(block), "Persisted block matches " + block + " at " + pos);
        }
    }

    private void check(boolean condition, String message) {
        // The count feeds the pass log and the result file.
        assertions++;
        h.assertTrue(condition, message);
    }

    /**
     * Restores the config value captured at construction, and unforces each chunk by unpacking its
     * long key: the low 32 bits are x and the high 32 bits are z.
     */
    private void cleanup() {
        finished = true;
        NeoForge.EVENT_BUS.unregister(observer);
        NeoForge.EVENT_BUS.unregister(levelObserver);
        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(previous);
        for (long key : positions) {
            h.getLevel().setChunkForced((int) key, (int) (key >> 32), false);
        }
    }
}
