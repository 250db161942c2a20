// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the loaded chunk holders, their saving and unloading
// (the stand-in's chunks hold nothing to write, so a save only records when it happened).
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;
    private Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();
    private final Long2LongMap nextChunkSaveTime = new Long2LongOpenHashMap();
    private final LongSet chunksToEagerlySave = new LongLinkedOpenHashSet();
    private final Queue<Runnable> unloadQueue = new ArrayDeque<>();
    private final LongSet toDrop = new LongOpenHashSet();

    /** The chunks saved, oldest first; tests read them. */
    public final List<ChunkPos> saved = new ArrayList<>();

    public ChunkMap(ServerLevel level) { this.level = level; }

    // A chunk with a ticket has a holder; one that lost its last ticket is dropped (and saved) on the next tick.
    void updateLoaded(ChunkPos pos, boolean loaded) {
        if (loaded) {
            toDrop.remove(pos.pack());
            visibleChunkMap.computeIfAbsent(pos.pack(), ignored -> new ChunkHolder(pos));
        } else if (visibleChunkMap.containsKey(pos.pack())) toDrop.add(pos.pack());
    }

    protected void saveAllChunks(boolean flush) {
        long now = System.currentTimeMillis();
        for (ChunkHolder holder : visibleChunkMap.values()) saveChunkIfNeeded(holder, now);
    }

    protected void tick(BooleanSupplier hasMoreTime) { processUnloads(hasMoreTime); }

    private void processUnloads(BooleanSupplier hasMoreTime) {
        for (LongIterator iterator = toDrop.iterator(); iterator.hasNext(); ) {
            ChunkHolder holder = visibleChunkMap.remove(iterator.nextLong());
            if (holder != null) unloadQueue.add(() -> saveChunkIfNeeded(holder, System.currentTimeMillis()));
            iterator.remove();
        }
        for (Runnable task; (hasMoreTime.getAsBoolean() || unloadQueue.size() > 2000) && (task = unloadQueue.poll()) != null; ) task.run();
        saveChunksEagerly(hasMoreTime);
    }

    private void saveChunksEagerly(BooleanSupplier hasMoreTime) {
        long now = System.currentTimeMillis();
        for (LongIterator iterator = chunksToEagerlySave.iterator(); iterator.hasNext() && hasMoreTime.getAsBoolean(); ) {
            ChunkHolder holder = visibleChunkMap.get(iterator.nextLong());
            if (holder == null || saveChunkIfNeeded(holder, now)) iterator.remove();
        }
    }

    // At most one save per chunk every 10 seconds, and only after it was in use.
    private boolean saveChunkIfNeeded(ChunkHolder holder, long now) {
        long pos = holder.getPos().pack();
        if (!holder.wasAccessibleSinceLastSave() || now < nextChunkSaveTime.getOrDefault(pos, -1L)) return false;
        nextChunkSaveTime.put(pos, now + 10000L);
        saved.add(holder.getPos());
        return true;
    }
}
