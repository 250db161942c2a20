/*
 * Runs a game test that loads 40 chunks in a fixed grid, changes one block in each, and checks
 * when and how their saves reach disk while smoothed automatic saving is on or off. start forces
 * the chunks and registers onSave for chunk save events, then a per-tick callback drives tick
 * through phase 0 (wait for the chunks, queue an automatic save) and phase 1 (run every scenario
 * in order). Each scenario follows one pattern: mark writes a new block to all chunks, saved is
 * cleared, a save path is triggered, and onSave's record plus verifyDisk's reload of stored NBT
 * decide the result. cleanup restores the config flag, the listener and the forced chunks on both
 * success and failure.
 */
package dev.telreren.forgetest;

import dev.telreren.TelreRenConfig;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.level.ChunkDataEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.listener.EventListener;

/** Proves native cadence and store-lifecycle compatibility for 40 real chunks. */
final class ClaimChunkAutosaveTest {
  static void run(final GameTestHelper h) {
    new ClaimChunkAutosaveTest(h).start();
  }

  private final GameTestHelper h;
  private final List<BlockPos> blocks = new ArrayList<>();
  /**
   * Packed chunk keys of the 40 chunks; onSave ignores every other chunk, and cleanup unpacks x
   * from the low 32 bits and z from the high 32 bits.
   */
  private final Set<Long> positions = new HashSet<>();
  /**
   * Keys seen in save events since the last clear; as a set, a chunk saved twice counts once, so a
   * size of 40 means each tracked chunk was saved at least once.
   */
  private final Set<Long> saved = new HashSet<>();
  /**
   * Maps a server tick number to the count of tracked save events in that tick.
   */
  private final Map<Integer, Integer> eventsPerTick = new HashMap<>();
  /**
   * Read at construction, before start changes the flag, so cleanup can put back the caller's
   * setting.
   */
  private final boolean previous = TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.get();
  /**
   * The thread that ran run; onSave requires every tracked save event to arrive on it.
   */
  private final Thread owner = Thread.currentThread();
  private final Consumer<ChunkDataEvent.Save> observer = this::onSave;
  private EventListener saveListener;
  private boolean finished;
  /**
   * phase 0 waits for loading and queues the first autosave, phase 1 runs all scenarios; started
   * is the tick count when start ended; assertions counts calls to check.
   */
  private int phase, started, assertions;

  private ClaimChunkAutosaveTest(final GameTestHelper h) {
    this.h = h;
  }

  private ChunkMap map() {
    return this.h.getLevel().getChunkSource().chunkMap;
  }

  private MinecraftServer server() {
    return this.h.getLevel().getServer();
  }

  private void start() {
    TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);
    this.saveListener = ChunkDataEvent.Save.BUS.addListener(this.observer);
    final var origin = ChunkPos.containing(this.h.absolutePos(BlockPos.ZERO));
    for (int i = 0; i < 40; i++) {
      // Lays the chunks in rows of 8 starting 3 chunks along +x from the test origin: i = 13 gives
      // an x offset of 3 + 13 % 8 = 8 and a z offset of 13 / 8 = 1, so the 40 chunks fill an 8 by
      // 5 block.
      final var pos = new ChunkPos(origin.x() + 3 + i % 8, origin.z() + i / 8);
      // Forcing keeps the chunks loaded for the whole test; getChunk then loads each one now.
      this.h.getLevel().setChunkForced(pos.x(), pos.z(), true);
      this.h.getLevel().getChunk(pos.x(), pos.z());
      this.positions.add(pos.pack());
      // One probe block per chunk at local x 8, z 8 and height 90.
      this.blocks.add(new BlockPos(pos.getMinBlockX() + 8, 90, pos.getMinBlockZ() + 8));
    }
    this.started = this.server().getTickCount();
    this.h.onEachTick(() -> {
      // Parks for 50 ms inside every tick, which is a whole tick slot at 20 ticks per second.
      LockSupport.parkNanos(50_000_000L);
      if (this.finished) return;
      try {
        this.tick();
      } catch (final Throwable error) {
        org.slf4j.LoggerFactory.getLogger(this.getClass())
            .error("Chunk autosave phase {} failed", this.phase, error);
        this.cleanup();
        throw new RuntimeException(
            "Chunk autosave phase " + this.phase + ": " + error.getMessage(), error);
      }
    });
  }

  private void tick() throws ReflectiveOperationException {
    // 1,200 ticks is 60 seconds at 20 ticks per second, counted from the tick recorded in start.
    this.check(this.server().getTickCount() - this.started < 1_200,
        "Autosave test completes within 60 seconds");
    if (this.phase == 0) {
      // Returns and retries next tick until every tracked chunk is ready to send, i.e. fully
      // loaded.
      if (this.positions.stream().anyMatch(p -> this.map().getChunkToSend(p) == null)) return;
      // A full flushed save first, so the chunks start with no pending changes; the block is then
      // set to gold, the autosave queued, and the block changed to diamond, so a later disk check
      // for diamond proves queued saves write the latest state.
      this.server().saveEverything(true, true, true);
      this.mark(Blocks.GOLD_BLOCK);
      this.saved.clear();
      this.eventsPerTick.clear();
      this.automatic();
      this.check(this.saved.isEmpty(), "Automatic save does not serialize all 40 chunks in its call");
      this.mark(Blocks.DIAMOND_BLOCK);
      this.phase = 1;
      return;
    }
    if (this.phase == 1) {
      // Stays in phase 1 without doing anything until all 40 chunks have been saved.
      if (this.saved.size() != this.blocks.size()) return;
      // Forty saves with at most 20 per tick need at least two ticks; both halves are checked.
      this.check(this.eventsPerTick.size() >= 2
              && this.eventsPerTick.values().stream().allMatch(count -> count <= 20),
          "All 40 chunks saved across native ticks, retaining the 20-chunk cap: " + this.eventsPerTick);
      this.verifyDisk(Blocks.DIAMOND_BLOCK);

      // Each block below re-marks the chunks with a block different from the last mark, clears
      // saved, and tests one save path.
      this.mark(Blocks.GOLD_BLOCK);
      this.saved.clear();
      this.automatic();
      this.check(this.saved.isEmpty(), "Repeated automatic save queues without a burst");
      this.server().saveEverything(true, false, false);
      this.check(this.saved.size() == 40, "Explicit non-flush save snapshots all ready dirty chunks immediately");
      this.verifyDisk(Blocks.GOLD_BLOCK);

      this.mark(Blocks.EMERALD_BLOCK);
      this.saved.clear();
      this.automatic();
      this.server().saveEverything(true, true, true);
      this.check(this.saved.size() == 40, "Flush completes every queued dirty chunk immediately");
      this.verifyDisk(Blocks.EMERALD_BLOCK);

      // Turning the flag off must make the automatic save write all 40 chunks within the call; the
      // flag is turned back on for the later scenarios.
      TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(false);
      this.mark(Blocks.GOLD_BLOCK);
      this.saved.clear();
      this.automatic();
      this.check(this.saved.size() == 40, "Opt-out restores native immediate automatic snapshots");
      this.verifyDisk(Blocks.GOLD_BLOCK);
      TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(true);

      this.mark(Blocks.DIAMOND_BLOCK);
      this.saved.clear();
      this.automatic();
      // The private eager-save method is called directly with a supplier that always answers
      // false, i.e. no spare time; each of up to 100 rounds first waits for pending storage
      // writes.
      final var eager = ChunkMap.class.getDeclaredMethod(
          "saveChunksEagerly", java.util.function.BooleanSupplier.class);
      eager.setAccessible(true);
      for (int n = 0; n < 100 && this.saved.size() < 40; n++) {
        this.map().synchronize(false).join();
        eager.invoke(this.map(), (java.util.function.BooleanSupplier) () -> false);
      }
      this.check(this.saved.size() == 40,
          "Autosave still finishes under an exhausted spare-time budget");
      this.verifyDisk(Blocks.DIAMOND_BLOCK);

      // One-element arrays let the lambda set a flag; the guard lets the hook run its inner save
      // only once even if that save raises the level save event again.
      final boolean[] nested = {false};
      final Consumer<LevelEvent.Save> hook = event -> {
        if (event.getLevel() == this.h.getLevel() && !nested[0]) {
          nested[0] = true;
          this.server().saveEverything(true, false, false);
        }
      };
      this.mark(Blocks.EMERALD_BLOCK);
      this.saved.clear();
      // The listener is removed in finally so it cannot stay on the bus if the automatic save
      // throws.
      final var hookListener = LevelEvent.Save.BUS.addListener(hook);
      try {
        this.automatic();
      } finally {
        LevelEvent.Save.BUS.removeListener(hookListener);
      }
      this.check(nested[0] && this.saved.size() == 40,
          "Nested explicit save is immediate, not deferred by outer autosave");
      this.verifyDisk(Blocks.EMERALD_BLOCK);

      final boolean[] direct = {false};
      final Consumer<LevelEvent.Save> directHook = event -> {
        if (event.getLevel() == this.h.getLevel() && !direct[0]) {
          direct[0] = true;
          // Saves this level directly instead of going through the server-wide save.
          this.h.getLevel().save(null, false, false);
        }
      };
      this.mark(Blocks.GOLD_BLOCK);
      this.saved.clear();
      final var directHookListener = LevelEvent.Save.BUS.addListener(directHook);
      try {
        this.automatic();
      } finally {
        LevelEvent.Save.BUS.removeListener(directHookListener);
      }
      this.check(direct[0] && this.saved.size() == 40,
          "Direct dimension save from a mod hook also remains immediate");
      this.verifyDisk(Blocks.GOLD_BLOCK);
      this.verifyDeferredChunkFairness();

      org.slf4j.LoggerFactory.getLogger(this.getClass()).info(
          "BETTER_CLAIM_CHUNK_AUTOSAVE_PASSED: {} checks; 40 native chunks, "
              + "actual disk reload, latest state, per-tick cap, explicit/flush, opt-out, "
              + "overload progress, nested saves, deferred-chunk fairness",
          this.assertions);
      // Writes the result JSON to the working directory; an IOException is rethrown unchecked so
      // the tick handler logs it, runs cleanup and fails the test.
      try {
        java.nio.file.Files.writeString(
            java.nio.file.Path.of("reference-chunk-autosave-result.json"),
            new com.google.gson.Gson().toJson(java.util.Map.of(
                "success", true, "native_chunks", 40, "checks", this.assertions,
                "actual_disk_reload", true, "deferred_holder_fairness", true)));
      } catch (final java.io.IOException ex) {
        throw new java.io.UncheckedIOException(ex);
      }
      this.cleanup();
      this.h.succeed();
    }
  }

  /**
   * Checks that a chunk whose save dependency is still pending does not hold up a ready chunk
   * queued behind it beyond one eager-save slice, then that both finish once the dependency
   * completes.
   */
  private void verifyDeferredChunkFairness() throws ReflectiveOperationException {
    this.mark(Blocks.DIAMOND_BLOCK);
    this.saved.clear();
    this.automatic();
    this.check(this.saved.isEmpty(), "Fairness fixture starts with queued unsaved chunks");
    this.map().synchronize(false).join();

    // Uses the first two grid chunks, at offsets (3, 0) and (4, 0) from the origin.
    final var blockedPos = this.blocks.get(0);
    final var readyPos = this.blocks.get(1);
    final long blockedKey = ChunkPos.containing(blockedPos).pack();
    final long readyKey = ChunkPos.containing(readyPos).pack();
    final var visible = ChunkMap.class.getDeclaredMethod(
        "getVisibleChunkIfPresent", long.class);
    visible.setAccessible(true);
    final var blocked =
        (net.minecraft.server.level.ChunkHolder) visible.invoke(this.map(), blockedKey);
    this.check(blocked != null && blocked.isReadyForSaving(),
        "Fairness fixture starts from a ready real holder");
    // The holder's saveSync future is swapped for the gate below, then put back in finally.
    final Field syncField = net.minecraft.server.level.ChunkHolder.class
        .getDeclaredField("saveSync");
    syncField.setAccessible(true);
    final Object originalSync = syncField.get(blocked);

    final Field queueField = ChunkMap.class.getDeclaredField("chunksToEagerlySave");
    queueField.setAccessible(true);
    final LongSet queue = (LongSet) queueField.get(this.map());
    this.check(queue instanceof LongLinkedOpenHashSet,
        "Native eager queue preserves insertion order");
    // Snapshot of the queue order, used to rebuild it after the fixture.
    final long[] originalOrder = queue.toLongArray();
    final var eager = ChunkMap.class.getDeclaredMethod(
        "saveChunksEagerly", java.util.function.BooleanSupplier.class);
    eager.setAccessible(true);
    // Stands in for an unfinished save dependency; each readiness probe burns ~5 ms.
    final CompletableFuture<Void> gate = new CompletableFuture<>() {
      // Until complete is called, every probe parks until a full 5 ms has passed, looping because
      // parkNanos may return early.
      @Override public boolean isDone() {
        if (super.isDone()) return true;
        final long until = System.nanoTime() + 5_000_000L;
        long remaining;
        while ((remaining = until - System.nanoTime()) > 0L) {
          LockSupport.parkNanos(remaining);
        }
        return super.isDone();
      }
    };
    try {
      syncField.set(blocked, gate);
      // Rebuilds the queue with the blocked chunk first and the ready one second; re-adding those
      // two keys in the loop has no effect because the set keeps each key's first position.
      queue.clear();
      queue.add(blockedKey);
      queue.add(readyKey);
      for (final long key : originalOrder) queue.add(key);
      eager.invoke(this.map(), (java.util.function.BooleanSupplier) () -> false);
      this.check(!this.saved.contains(blockedKey),
          "Blocked holder is not saved before its dependency finishes");
      this.check(!this.saved.contains(readyKey),
          "First blocked readiness check exhausts the native save slice");
      // The second zero-time slice must reach the ready chunk, proving the blocked one was moved
      // out of its way.
      eager.invoke(this.map(), (java.util.function.BooleanSupplier) () -> false);
      this.check(this.saved.contains(readyKey),
          "Ready chunk behind a deferred holder is saved on the next slice");
      this.check(!this.saved.contains(blockedKey),
          "Queue rotation preserves the blocked holder's save dependency");
      // Only the ready chunk is checked on disk, since the others may still be queued.
      this.verifyDisk(Blocks.DIAMOND_BLOCK, List.of(readyPos));
    } finally {
      // The real future is restored and the gate completed before the queue is rebuilt from the
      // original order, followed by any keys queued during the fixture.
      syncField.set(blocked, originalSync);
      gate.complete(null);
      final long[] remaining = queue.toLongArray();
      queue.clear();
      for (final long key : originalOrder) queue.add(key);
      for (final long key : remaining) queue.add(key);
    }

    // Drains the rest under the same zero-time budget as the overload scenario.
    for (int n = 0; n < 100 && this.saved.size() < 40; n++) {
      this.map().synchronize(false).join();
      eager.invoke(this.map(), (java.util.function.BooleanSupplier) () -> false);
    }
    this.check(this.saved.size() == 40,
        "Formerly blocked and other dirty chunks finish after dependency release");
    this.verifyDisk(Blocks.DIAMOND_BLOCK);
  }

  /**
   * Calls the server's private autoSave method, the same entry the server uses for periodic
   * autosaves.
   */
  private void automatic() throws ReflectiveOperationException {
    final var method = net.minecraft.server.MinecraftServer.class.getDeclaredMethod("autoSave");
    method.setAccessible(true);
    method.invoke(this.server());
  }

  private void onSave(final ChunkDataEvent.Save event) {
    // Only this test's level and its 40 chunks are recorded; each event is counted under the tick
    // it occurred in.
    if (event.getLevel() == this.h.getLevel()
        && this.positions.contains(event.getChunk().getPos().pack())) {
      this.check(Thread.currentThread() == this.owner,
          "Native chunk snapshot/save event remains on the server thread");
      this.saved.add(event.getChunk().getPos().pack());
      this.eventsPerTick.merge(this.server().getTickCount(), 1, Integer::sum);
    }
  }

  /**
   * Flag 0 writes the state straight into the chunk; consecutive marks always use different blocks
   * (gold, diamond, gold, emerald, and so on), so every call changes each block and leaves all 40
   * chunks with unsaved changes.
   */
  private void mark(final Block block) {
    for (final BlockPos pos : this.blocks) {
      this.h.getLevel().getChunkAt(pos).setBlockState(pos, block.defaultBlockState(), 0);
    }
  }

  private void verifyDisk(final Block block) {
    this.verifyDisk(block, this.blocks);
  }

  private void verifyDisk(final Block block, final List<BlockPos> targets) {
    // Waits for all queued writes to finish before reading, so the NBT comes from storage and not
    // from a pending write.
    this.map().synchronize(true).join();
    for (final var pos : targets) {
      final CompoundTag tag = this.map().read(ChunkPos.containing(pos)).join().orElseThrow();
      final net.minecraft.world.level.chunk.storage.SerializableChunkData data =
          net.minecraft.world.level.chunk.storage.SerializableChunkData.parse(
              this.h.getLevel(), this.h.getLevel().palettedContainerFactory(), tag);
      // The section holding height 90 is 90 >> 4 = 5; inside it the probe sits at local (8, 10,
      // 8).
      final var section = data.sectionData().stream()
          .filter(s -> s.y() == pos.getY() >> 4).findFirst().orElseThrow();
      this.check(section.chunkSection()
              .getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15).is(block),
          "Persisted block matches " + block + " at " + pos);
    }
  }

  private void check(final boolean condition, final String message) {
    // The counter rises before the assert, and a failing assert throws, so the final count equals
    // the number of checks that passed.
    this.assertions++;
    this.h.assertTrue(condition, Component.literal(message));
  }

  private void cleanup() {
    this.finished = true;
    if (this.saveListener != null) {
      ChunkDataEvent.Save.BUS.removeListener(this.saveListener);
    }
    TelreRenConfig.SMOOTH_CHUNK_AUTOSAVES.set(this.previous);
    for (final long key : this.positions) {
      // Unpacks each key as in ChunkPos.pack: the low 32 bits are x, the high 32 bits are z.
      this.h.getLevel().setChunkForced((int) key, (int) (key >> 32), false);
    }
  }
}
