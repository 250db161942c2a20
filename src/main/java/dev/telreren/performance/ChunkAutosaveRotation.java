package dev.telreren.performance;

import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** Maintains fair chunk autosave rotation while loaded-chunk membership churns. */
public final class ChunkAutosaveRotation {
    private static final int MAX_DEFERRED = 256;

    private final long[] deferred = new long[MAX_DEFERRED];
    private int size;

    public void remember(long chunkPos) {
        if (size < deferred.length) deferred[size++] = chunkPos;
    }

    /** Moves members selected for this cycle behind untouched long-term members. */
    public void rotate(LongSet toUnload) {
        if (toUnload instanceof LongLinkedOpenHashSet ordered) {
            for (int index = 0; index < size; index++) {
                long chunkPos = deferred[index];
                if (ordered.contains(chunkPos)) ordered.addAndMoveToLast(chunkPos);
            }
        }
    }

    public void clear() { size = 0; }
}
