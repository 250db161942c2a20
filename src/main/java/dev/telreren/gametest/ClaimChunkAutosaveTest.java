/*
 * Forces forty chunks, writes a marker block into each, and starts saves through MinecraftServer's
 * private autoSave and through saveEverything. It records which chunk saves happened, and on which
 * server tick, by listening to ChunkDataEvent.Save. It then reads the chunk NBT back from disk to
 * confirm that the newest marker was written. Phase 0 waits until every chunk can be sent. Phase 1
 * waits until the queued autosave has saved all forty chunks over native ticks, then runs the
 * remaining scenarios one after another inside a single tick. The saved and eventsPerTick
 * collections are cleared before each scenario, and cleanup restores the config, the pacing flag
 * and the forced chunks.
 */
package dev.telreren.gametest;

import dev.telreren.TelreRenConfig;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkDataEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.LoggerFactory;

/**
 * Native-entry-point autosave test. Forty chunks are forced and generated
 * before the checks begin, and every snapshot/file IO is caused by
 * MinecraftServer's own autoSave or saveEverything call. The per-tick save cap
 * is asserted at each native server tick, and every claimed result is reparsed
 * from an actual disk read.
 */
final class ClaimChunkAutosaveTest {
    /**
     * Constructs the test and starts it; start registers the save observer and the per-tick
     * callback that drives the phases.
     */
    static void run(GameTestHelper h) { new ClaimChunkAutosaveTest(h).start(); }

    private final GameTestHelper h;
    /**
     * One marker position per chunk, at the chunk centre and y 90, in the same order the chunks
     * were created, so blocks.get(0) lies in the first chunk.
     */
    private final List<BlockPos> blocks = new ArrayList<>();
    /**
     * Packed keys of the forced chunks; onSave ignores other chunks, and cleanup unforces exactly
     * these.
     */
    private final Set<Long> positions = new HashSet<>();
    /**
     * A set, so a chunk saved twice still counts once; scenarios compare its size with 40 after
     * clearing it.
     */
    private final Set<Long> saved = new HashSet<>();
    /**
     * Maps a server tick count to the number of save events seen on that tick, and is used to
     * check the per-tick cap.
     */
    private final Map<Integer, Integer> eventsPerTick = new HashMap<>();
    /**
     * Read at construction so cleanup can put back whatever value was active before the test.
     */
    private final boolean previous = TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.get();
    private final boolean paced = ClaimTestPacing.enabled;
    /**
     * The thread that built the test; onSave asserts that every save event arrives on it.
     */
    private final Thread owner = Thread.currentThread();
    /**
     * Held in a field so cleanup can unregister the same listener object that addListener
     * received.
     */
    private final Consumer<ChunkDataEvent.Save> observer = this::onSave;
    /**
     * Once set, later tick callbacks return at once, so nothing runs after cleanup or success.
     */
    private boolean finished;
    private int phase, started, assertions;

    private ClaimChunkAutosaveTest(GameTestHelper h) { this.h = h; }

    private ChunkMap map() { return h.getLevel().getChunkSource().chunkMap; }
    private MinecraftServer server() { return h.getLevel().getServer(); }

    private void start() {
        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);
        ClaimTestPacing.enabled = true;
        NeoForge.EVENT_BUS.addListener(observer);
        ChunkPos origin = ChunkPos.containing(h.absolutePos(BlockPos.ZERO));
        for (int i = 0; i < 40; i++) {
            // Lays the chunks out in an 8 by 5 grid that starts three chunks east of the origin;
            // for example, i = 13 gives x offset 3 + 5 = 8 and z offset 1.
            ChunkPos pos = new ChunkPos(origin.x() + 3 + i % 8, origin.z() + i / 8);
            // Forcing keeps the chunks loaded across ticks, so their holders stay in the chunk map
            // for the queued saves.
            h.getLevel().setChunkForced(pos.x(), pos.z(), true);
            h.getLevel().getChunk(pos.x(), pos.z());
            positions.add(pos.pack());
            blocks.add(new BlockPos(pos.getMinBlockX() + 8, 90, pos.getMinBlockZ() + 8));
        }
        // Baseline for the 1200-tick timeout checked on each tick.
        started = server().getTickCount();
        h.onEachTick(() -> {
            if (finished) return;
            try {
                tick();
            } catch (Throwable throwable) {
                LoggerFactory.getLogger(getClass()).error("Chunk autosave phase {} failed", phase, throwable);
                cleanup();
                throw new RuntimeException("Chunk autosave phase " + phase + ": " + throwable.getMessage(), throwable);
            }
        });
    }

    private void tick() throws ReflectiveOperationException {
        // 1200 ticks is 60 seconds at 20 ticks per second.
        check(server().getTickCount() - started < 1200, "Autosave test completes within 60 seconds");
        if (phase == 0) {
            // Returning here retries on the next tick until every chunk is full and can be sent.
            if (positions.stream().anyMatch(p -> map().getChunkToSend(p) == null)) return;
            // A flushing save first, so the marker writes that follow are the only pending
            // changes.
            server().saveEverything(true, true, true);
            // Gold is written before the autosave is queued and diamond after it, so finding
            // diamond on disk proves the save wrote the latest state and not the state at queue
            // time.
            mark(Blocks.GOLD_BLOCK);
            saved.clear();
            eventsPerTick.clear();
            automatic();
            // With smoothing on, autoSave only queues work, so no save event fires inside the
            // call.
            check(saved.isEmpty(), "Automatic save does not serialize all 40 chunks in its call");
            mark(Blocks.DIAMOND_BLOCK);
            phase = 1;
        } else if (phase == 1) {
            // Waits over native ticks until all 40 distinct chunks have saved.
            if (saved.size() != blocks.size()) return;
            // Forty chunks under a cap of 20 need at least two ticks; for example, 20 and 20
            // passes, while 40 on one tick fails both conditions.
            check(eventsPerTick.size() >= 2 && eventsPerTick.values().stream()
                            .allMatch(count -> count <= 20), "All 40 chunks saved across native ticks, retaining the 20-chunk cap: " + eventsPerTick);
            verifyDisk(Blocks.DIAMOND_BLOCK);

            mark(Blocks.GOLD_BLOCK);
            saved.clear();
            automatic();
            check(saved.isEmpty(), "Repeated automatic save queues without a burst");
            // An explicit save that does not flush must still drain the queue inside the call.
            server().saveEverything(true, false, false);
            check(saved.size() == 40, "Explicit non-flush save snapshots all ready dirty chunks immediately");
            verifyDisk(Blocks.GOLD_BLOCK);

            mark(Blocks.EMERALD_BLOCK);
            saved.clear();
            automatic();
            server().saveEverything(true, true, true);
            check(saved.size() == 40, "Flush completes every queued dirty chunk immediately");
            verifyDisk(Blocks.EMERALD_BLOCK);

            // With the option off, autoSave must save all 40 chunks synchronously; it is switched
            // back on before the next scenario.
            TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(false);
            mark(Blocks.GOLD_BLOCK);
            saved.clear();
            automatic();
            check(saved.size() == 40, "Opt-out restores native immediate automatic snapshots");
            verifyDisk(Blocks.GOLD_BLOCK);
            TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);

            // Queued saves keep progressing to completion even when every
            // eager-save slice reports no spare time left.
            mark(Blocks.DIAMOND_BLOCK);
            saved.clear();
            automatic();
            // Calls the private eager-save step directly; the supplier returns false, which stands
            // for a slice with no spare time left.
            var eager = ChunkMap.class.getDeclaredMethod("saveChunksEagerly", BooleanSupplier.class);
            eager.setAccessible(true);
            // At most 100 slices, and the loop stops early once all 40 chunks are saved;
            // synchronize lets pending chunk work finish before each slice.
            for (int n = 0; n < 100 && saved.size() < 40; ++n) {
                map().synchronize(false).join();
                eager.invoke(map(), (BooleanSupplier) () -> false);
            }
            check(saved.size() == 40, "Autosave still finishes under an exhausted spare-time budget");
            verifyDisk(Blocks.DIAMOND_BLOCK);

            // Mods may save from LevelEvent.Save. A foreground autosave's
            // deferral is only for that frame, so a nested explicit event-driven
            // save must immediately perform an ordinary level.save.
            boolean[] nested = {false};
            Consumer<LevelEvent.Save> hook = event -> {
                // Other dimensions also fire LevelEvent.Save during the autosave, so only the test
                // level triggers the nested save.
                if (event.getLevel() == h.getLevel() && !nested[0]) {
                    nested[0] = true;
                    server().saveEverything(true, false, false);
                }
            };
            mark(Blocks.EMERALD_BLOCK);
            saved.clear();
            // Unregistered in finally so the hook cannot leak into later scenarios if the autosave
            // throws.
            NeoForge.EVENT_BUS.addListener(hook);
            try {
                automatic();
            } finally {
                NeoForge.EVENT_BUS.unregister(hook);
            }
            check(nested[0] && saved.size() == 40, "Nested explicit save is immediate, not deferred by outer autosave");
            verifyDisk(Blocks.EMERALD_BLOCK);

            // A direct Level.save call from LevelEvent.Save also stays immediate.
            boolean[] direct = {false};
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
            check(direct[0] && saved.size() == 40, "Direct dimension save from a mod hook also remains immediate");
            verifyDisk(Blocks.GOLD_BLOCK);
            verifyDeferredChunkFairness();

            LoggerFactory.getLogger(getClass()).info("BETTER_CLAIM_CHUNK_AUTOSAVE_PASSED: {} checks; 40 native chunks, actual disk reload, latest state, per-tick cap, explicit/flush, opt-out, overload progress, nested saves, deferred-chunk fairness", assertions);
            cleanup();
            h.succeed();
        }
    }

    /**
     * Checks that one holder which cannot yet be saved does not starve the chunks queued behind
     * it. The first chunk's saveSync future is replaced with a gate whose isDone check costs 5 ms.
     * The eager queue is reordered to put that chunk first and a ready chunk second. Each slice is
     * given no spare time. The first slice is used up checking the gate and saves neither chunk,
     * and the second slice must save the ready one. The original future and queue order are then
     * restored, and the queue is drained.
     */
    private void verifyDeferredChunkFairness() throws ReflectiveOperationException {
        mark(Blocks.DIAMOND_BLOCK);
        saved.clear();
        automatic();
        check(saved.isEmpty(), "Fairness fixture starts with queued unsaved chunks");
        // Let pending chunk work settle so no ordinary holder completes while
        // this fixture redefines the dependency of one holder.
        map().synchronize(false).join();
        BlockPos blockedPos = blocks.get(0), readyPos = blocks.get(1);
        long blockedKey = ChunkPos.containing(blockedPos).pack(), readyKey = ChunkPos.containing(readyPos).pack();
        ChunkHolder blocked = map().getVisibleChunkIfPresent(blockedKey);
        // The holder must already be ready, so that only the substituted gate blocks it.
        check(blocked != null && blocked.isReadyForSaving(), "Fairness fixture starts from a ready real holder");

        Field syncField = ChunkHolder.class.getDeclaredField("saveSync");
        syncField.setAccessible(true);
        Object originalSync = syncField.get(blocked);
        Field queueField = ChunkMap.class.getDeclaredField("chunksToEagerlySave");
        queueField.setAccessible(true);
        LongSet queue = (LongSet) queueField.get(map());
        // Insertion order decides which key a slice visits first, so the rebuilt order below only
        // matters if the queue keeps that order.
        check(queue instanceof LongLinkedOpenHashSet, "Native eager queue preserves insertion order");
        // Snapshot used to rebuild the queue in finally.
        long[] originalOrder = queue.toLongArray();
        var eager = ChunkMap.class.getDeclaredMethod("saveChunksEagerly", BooleanSupplier.class);
        eager.setAccessible(true);
        CompletableFuture<Void> gate = new CompletableFuture<>() {
            @Override public boolean isDone() {
                if (super.isDone()) return true;
                // Each readiness check of the blocked holder waits a bounded
                // 5 ms, so the first check uses up the eager-save slice.
                long until = System.nanoTime() + 5_000_000L;
                // parkNanos may return early, so the remaining time is recomputed until the
                // deadline has passed.
                for (long remaining; (remaining = until - System.nanoTime()) > 0; ) LockSupport.parkNanos(remaining);
                return super.isDone();
            }
        };
        try {
            syncField.set(blocked, gate);
            queue.clear();
            queue.add(blockedKey); queue.add(readyKey);
            // Adding a key that is already present has no effect on a set, so the blocked and
            // ready keys keep the first two places.
            for (long key : originalOrder) queue.add(key);

            // The ready chunk behind the deferred holder proceeds without
            // waiting for that holder's release.
            eager.invoke(map(), (BooleanSupplier) () -> false);
            check(!saved.contains(blockedKey), "Blocked holder is not saved before its dependency finishes");
            check(!saved.contains(readyKey), "First blocked readiness check exhausts the native save slice");
            eager.invoke(map(), (BooleanSupplier) () -> false);
            check(saved.contains(readyKey), "Ready chunk behind a deferred holder is saved on the next slice");
            check(!saved.contains(blockedKey), "Queue rotation preserves the blocked holder's save dependency");
            // Only the ready chunk is checked on disk, because the blocked one has not been saved
            // yet.
            verifyDisk(Blocks.DIAMOND_BLOCK, List.of(readyPos));
        } finally {
            // The real future goes back before the gate is completed, and completing the gate
            // releases anything still checking it.
            syncField.set(blocked, originalSync);
            gate.complete(null);
            // Rebuilds the queue with the original keys first, then any keys added meanwhile;
            // repeated keys collapse.
            long[] remaining = queue.toLongArray();
            queue.clear();
            for (long key : originalOrder) queue.add(key);
            for (long key : remaining) queue.add(key);
        }
        for (int n = 0; n < 100 && saved.size() < 40; ++n) {
            map().synchronize(false).join();
            eager.invoke(map(), (BooleanSupplier) () -> false);
        }
        check(saved.size() == 40, "Formerly blocked and other dirty chunks finish after dependency release");
        verifyDisk(Blocks.DIAMOND_BLOCK);
    }

    /**
     * Calls the private autoSave directly, so the test decides when an autosave starts instead of
     * waiting for the server to run one.
     */
    private void automatic() throws ReflectiveOperationException {
        Method method = MinecraftServer.class.getDeclaredMethod("autoSave");
        method.setAccessible(true);
        method.invoke(server());
    }

    private void onSave(ChunkDataEvent.Save event) {
        // Ignores other levels and chunks outside the test set, so only the 40 forced chunks are
        // counted.
        if (event.getLevel() != h.getLevel() || !positions.contains(event.getChunk().getPos().pack())) return;
        check(Thread.currentThread() == owner, "Native chunk snapshot/save event remains on the server thread");
        saved.add(event.getChunk().getPos().pack());
        eventsPerTick.merge(server().getTickCount(), 1, Integer::sum);
    }

    private void mark(net.minecraft.world.level.block.Block block) {
        // Writes straight into each chunk; every scenario depends on this making all 40 chunks
        // dirty again.
        for (BlockPos pos : blocks) h.getLevel().getChunkAt(pos).setBlockState(pos, block.defaultBlockState(), 0);
    }

    private void verifyDisk(Block block) {
        verifyDisk(block, blocks);
    }

    private void verifyDisk(Block block, List<BlockPos> targets) {
        // Waits until pending chunk IO is flushed, so the read below sees what was written.
        map().synchronize(true).join();
        for (BlockPos pos : targets) {
            // orElseThrow fails the test if the chunk has no stored data.
            CompoundTag tag = map().read(ChunkPos.containing(pos)).join().orElseThrow();
            SerializableChunkData data = SerializableChunkData.parse(h.getLevel(), h.getLevel().palettedContainerFactory(), tag);
            // Picks the section that holds the block; y 90 gives section 90 >> 4 = 5, and the
            // local coordinate is 90 & 15 = 10.
            SerializableChunkData.SectionData section = data.sectionData().stream()
                    .filter(s -> s.y() == pos.getY() >> 4).findFirst().orElseThrow();
            check(section.chunkSection().getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).is(block),
                    "Persisted block matches " + block + " at " + pos);
        }
    }

    private void check(boolean condition, String message) {
        // Counts checks for the pass log line.
        ++assertions;
        h.assertTrue(condition, Component.literal(message));
    }

    private void cleanup() {
        finished = true;
        NeoForge.EVENT_BUS.unregister(observer);
        TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(previous);
        ClaimTestPacing.enabled = paced;
        // The low 32 bits of a packed key are the chunk x and the high 32 bits are z.
        for (long key : positions) h.getLevel().setChunkForced((int) key, (int) (key >> 32), false);
    }
}
