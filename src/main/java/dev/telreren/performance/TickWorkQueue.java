/*
 * Holds keyed jobs in insertion order, each with a liveness test, a readiness test and its work.
 * drain runs them within a job count and a time budget.
 */
package dev.telreren.performance;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Deduplicated FIFO of jobs run within a per-tick budget. */
public final class TickWorkQueue {
    private record Job(BooleanSupplier alive, BooleanSupplier ready, Runnable work) {}

    private final LinkedHashMap<Object, Job> jobs = new LinkedHashMap<>();
    private final int capacity;
    private final LongSupplier clock;

    public TickWorkQueue(int capacity) {
        this(capacity, System::nanoTime);
    }

    public TickWorkQueue(int capacity, LongSupplier clock) {
        this.capacity = capacity;
        this.clock = clock;
    }

    public boolean offer(Object key, BooleanSupplier alive, Runnable work) {
        return offer(key, alive, () -> true, work);
    }

    public boolean offer(Object key, BooleanSupplier alive, BooleanSupplier ready, Runnable work) {
        // A duplicate key reports success but keeps the first job, and a full queue rejects the
        // new one.
        if (jobs.containsKey(key)) return true;
        if (jobs.size() >= capacity) return false;
        jobs.put(key, new Job(alive, ready, work));
        return true;
    }

    public int drain(int maxJobs, long budgetNanos) {
        long started = clock.getAsLong();
        int executed = 0;
        // Each pass handles at most as many entries as the queue held at the start, so re-queued
        // jobs are not revisited. The time budget is checked only once a job has run.
        int rotations = jobs.size();
        // Jobs that are not ready move to the back, so they cannot block ready jobs behind them.
        while (!jobs.isEmpty() && rotations-- > 0 && executed < maxJobs
                && (executed == 0 || clock.getAsLong() - started < budgetNanos)) {
            Map.Entry<Object, Job> entry = jobs.pollFirstEntry();
            // Dead jobs are dropped without running.
            if (!entry.getValue().alive().getAsBoolean()) continue;
            if (!entry.getValue().ready().getAsBoolean()) {
                // Re-inserting after the poll places the key at the end of insertion order.
                jobs.put(entry.getKey(), entry.getValue());
                continue;
            }
            entry.getValue().work().run();
            executed++;
        }
        return executed;
    }

    public void remove(Object key) { jobs.remove(key); }
    public int size() { return jobs.size(); }
    public void clear() { jobs.clear(); }
}
