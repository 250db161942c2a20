/*
 * Each call to mayExpire either lets a resource expire, spending one of this tick's releases, or
 * defers it. Deferrals are keyed by object identity, and endTick drops them when the resource was
 * not asked about again that tick. Callers bracket each tick with beginTick and endTick.
 */
package dev.telreren.performance;

import java.util.IdentityHashMap;

/**
 * Limits how many resources expire per tick. A deferred resource expires at the latest after maxDelay ticks,
 * and once capacity deferred resources are tracked, new ones expire at once.
 */
public final class ExpiryBudget<T> {
    private final int perTick;
    private final int maxDelay;
    private final int capacity;
    private final IdentityHashMap<T, Deferred> deferred = new IdentityHashMap<>();
    private long tick;
    private int released;

    public ExpiryBudget(int perTick, int maxDelay, int capacity) {
        if (perTick < 1 || maxDelay < 1 || capacity < 1) throw new IllegalArgumentException();
        this.perTick = perTick;
        this.maxDelay = maxDelay;
        this.capacity = capacity;
    }

    public void beginTick() {
        tick++;
        released = 0;
    }

    public boolean mayExpire(T resource) {
        Deferred pending = deferred.get(resource);
        // Any of three cases releases the resource: budget is left, it has been deferred for at
        // least maxDelay ticks, or it is new and the table is full. With perTick 1 and maxDelay 2,
        // a resource deferred at tick 5 is released at tick 7 even if another resource used the
        // budget.
        if (released < perTick || pending != null && tick - pending.firstTick >= maxDelay || pending == null && deferred.size() >= capacity) {
            deferred.remove(resource);
            released++;
            return true;
        }
        if (pending == null) {
            deferred.put(resource, new Deferred(tick));
        } else {
            pending.lastSeen = tick;
        }
        return false;
    }

    public void renewed(T resource) {
        deferred.remove(resource);
    }

    public void endTick() {
        // A resource skipped for a tick loses its deferral, so its maxDelay count restarts when it
        // is deferred again.
        if (!deferred.isEmpty()) deferred.values().removeIf(entry -> entry.lastSeen != tick);
    }

    public void clear() {
        deferred.clear();
    }

    int deferredCount() {
        return deferred.size();
    }

    private static final class Deferred {
        final long firstTick;
        long lastSeen;

        Deferred(long tick) {
            this.firstTick = tick;
            this.lastSeen = tick;
        }
    }
}
