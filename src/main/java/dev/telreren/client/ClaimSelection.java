/*
 * Keeps the client's selection of chunks for one batch claim action, capped at MAX_CHUNKS and kept
 * in insertion order. A press with mouse button 1 snapshots the current selection and adds the
 * pressed chunk. Each drag then rebuilds the selection from that snapshot plus the rectangle
 * between the press point and the pointer. Release applies the last position and ends the drag.
 * Changing mode or restoring a State discards the current selection first.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimActionPayload;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Chunk selection; drags are rebuilt from a drag-start snapshot on every event. */
final class ClaimSelection {
    static final int MAX_CHUNKS = 64;
    private final Set<ClaimActionPayload.Chunk> chunks = new LinkedHashSet<>();
    /**
     * Live read-only view handed out by chunks(), so callers see every update but cannot edit the
     * set.
     */
    private final Set<ClaimActionPayload.Chunk> view = Collections.unmodifiableSet(chunks);
    private final Set<ClaimActionPayload.Chunk> beforeDrag = new LinkedHashSet<>();
    private ClaimActionPayload.Action mode = ClaimActionPayload.Action.CLAIM;
    private int button, startX, startZ, endX, endZ;
    private boolean dragging, moved, selectedAtPress;

    Set<ClaimActionPayload.Chunk> chunks() { return view; }
    ClaimActionPayload.Action mode() { return mode; }
    boolean isDragging() { return dragging; }

    record State(ClaimActionPayload.Action mode, Set<ClaimActionPayload.Chunk> chunks) {}

    /**
     * Set.copyOf gives a fixed copy, so later edits to the selection do not change the saved
     * State.
     */
    State save() { return new State(mode, Set.copyOf(chunks)); }

    void restore(State state) {
        clear();
        mode = state.mode();
        chunks.addAll(state.chunks());
    }

    void setMode(ClaimActionPayload.Action next) {
        // Only batch actions can be selection modes. Setting the current mode again keeps the
        // selection.
        if (!next.batch()) throw new IllegalArgumentException("Not a selection mode");
        if (mode != next) {
            clear();
            mode = next;
        }
    }

    void clear() {
        chunks.clear();
        beforeDrag.clear();
        dragging = false;
    }

    boolean press(int mouseButton, int x, int z) {
        if (mouseButton != 1) return false;
        button = mouseButton;
        endX = startX = x;
        endZ = startZ = z;
        dragging = true;
        moved = false;
        beforeDrag.clear();
        beforeDrag.addAll(chunks);
        ClaimActionPayload.Chunk chunk = new ClaimActionPayload.Chunk(x, z);
        selectedAtPress = chunks.contains(chunk);
        // Once 64 chunks are selected, the pressed chunk is silently left out.
        if (chunks.size() < MAX_CHUNKS) chunks.add(chunk);
        return true;
    }

    void drag(int x, int z) {
        if (!dragging || x == endX && z == endZ) return;
        endX = x;
        endZ = z;
        moved = true;
        chunks.clear();
        chunks.addAll(beforeDrag);
        // Starting from beforeDrag each time means a shrinking drag drops chunks again. For
        // example, press (0,0) then drag to (2,1) adds six chunks, row z=0 then row z=1, stopping
        // early at the cap.
        for (int cz = Math.min(startZ, z); cz <= Math.max(startZ, z) && chunks.size() < MAX_CHUNKS; cz++)
            for (int cx = Math.min(startX, x); cx <= Math.max(startX, x) && chunks.size() < MAX_CHUNKS; cx++)
                chunks.add(new ClaimActionPayload.Chunk(cx, cz));
    }

    boolean release(int mouseButton, int x, int z) {
        if (!dragging || button != mouseButton) return false;
        drag(x, z);
        // A click on an already selected chunk deselects it. drag() returns early at the press
        // position, so moved stays false.
        if (!moved && selectedAtPress) chunks.remove(new ClaimActionPayload.Chunk(startX, startZ));
        dragging = false;
        beforeDrag.clear();
        return true;
    }
}
