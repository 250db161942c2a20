/*
 * Accepts write jobs on the thread that built it, chains each player's job after that player's
 * previous one through the tails map, and runs the jobs on a pool of daemon worker threads. The
 * pending deque keeps every entry in submission order with its byte size. drain pops finished
 * entries from the head only and runs their callbacks on the owner thread. The first failure from
 * any worker is kept in failure and stops later writes, drains and flushes.
 */
package dev.telreren.performance;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** Bounded queue, owned by the server thread, that writes each player's snapshots in order on worker threads. */
public final class OrderedPlayerIo implements AutoCloseable {
    @FunctionalInterface public interface Write { void run() throws IOException; }
    private record Entry(UUID player, long bytes, CompletableFuture<Void> future, Runnable completed) {}

    /**
     * Captured at construction, so every method that checks the owner must be called from the
     * constructing thread.
     */
    private final Thread owner = Thread.currentThread();
    private final ExecutorService worker;
    private final String description;
    private final ArrayDeque<Entry> pending = new ArrayDeque<>();
    private final int maxEntries;
    private final long maxBytes;
    private final Map<UUID, CompletableFuture<Void>> tails = new HashMap<>();
    private final AtomicReference<Throwable> failure = new AtomicReference<>();
    private long bytes;
    private boolean closed;

    /**
     * Defaults are 128 entries, 64 MiB and four writer threads; the three-argument form uses one
     * thread.
     */
    public OrderedPlayerIo() { this(128, 64L * 1024L * 1024L); }
    public OrderedPlayerIo(int maxEntries, long maxBytes) { this(maxEntries, maxBytes, "player data", 4); }
    public OrderedPlayerIo(int maxEntries, long maxBytes, String description) { this(maxEntries, maxBytes, description, 1); }
    public OrderedPlayerIo(int maxEntries, long maxBytes, String description, int parallelism) {
        if (maxEntries < 1 || maxBytes < 1 || parallelism < 1) throw new IllegalArgumentException("Invalid queue limit");
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        this.description = description;
        this.worker = Executors.newFixedThreadPool(parallelism, runnable -> {
            Thread thread = new Thread(runnable, "Better Claim " + description + " writer");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void submit(UUID player, long size, Write write, Runnable completed) {
        checkOwner();
        if (closed) throw new IllegalStateException("Player file writer is closed");
        if (size < 0) throw new IllegalArgumentException("Negative snapshot size");
        drain();
        // Wait for room in the queue before adding another snapshot.
        while (!pending.isEmpty() && (pending.size() >= maxEntries || size > maxBytes - bytes)) {
            // The non-empty check lets an oversized snapshot into an empty queue. For example,
            // with a 64 MiB budget, 60 MiB queued and a 10 MiB snapshot, the head is awaited until
            // enough bytes are freed.
            await(pending.getFirst().future);
            drain();
        }
        // A completed future makes a player's first job runnable at once.
        CompletableFuture<Void> previous = tails.getOrDefault(player, CompletableFuture.completedFuture(null));
        // If this player's previous job failed, this one completes exceptionally without running.
        CompletableFuture<Void> future = previous.thenRunAsync(() -> {
            try {
                IOException last = null;
                for (int attempt = 0; attempt < 3; attempt++) {
                    // Checked before every attempt, so a failure in another job halts this one
                    // too.
                    if (failure.get() != null) throw new CompletionException(failure.get());
                    try {
                        write.run();
                        return;
                    } catch (IOException ex) {
                        // Keep this player's later snapshots behind the failed one and retry in order.
                        last = ex;
                    }
                }
                throw new CompletionException(last);
            } catch (RuntimeException | Error ex) {
                // Only the first failure is kept, unwrapped from CompletionException when it has a
                // cause.
                failure.compareAndSet(null, ex instanceof CompletionException && ex.getCause() != null ? ex.getCause() : ex);
                throw ex;
            }
        }, worker);
        tails.put(player, future);
        pending.addLast(new Entry(player, size, future, completed));
        bytes += size;
        // An individual save larger than the byte budget is ordered, then immediately drained.
        if (size > maxBytes) flush();
    }

    public void drain() {
        checkOwner();
        checkFailure();
        // A finished entry behind an unfinished head waits, which keeps callbacks and byte
        // accounting in submission order.
        while (!pending.isEmpty() && pending.getFirst().future.isDone()) {
            Entry entry = pending.getFirst();
            await(entry.future);
            pending.removeFirst();
            bytes -= entry.bytes;
            // Removes the tail only if no later job for this player has replaced it.
            tails.remove(entry.player, entry.future);
            entry.completed.run();
        }
    }

    public void flush(UUID player) {
        checkOwner();
        CompletableFuture<Void> last = null;
        // Waits through every entry up to the player's last one, because drain can only pop from
        // the head.
        for (Entry entry : pending) if (entry.player.equals(player)) last = entry.future;
        if (last != null) {
            for (Entry entry : pending) {
                await(entry.future);
                if (entry.future == last) break;
            }
        }
        drain();
    }

    public boolean ready(UUID player) {
        // The owner check happens inside drain.
        drain();
        return pending.stream().noneMatch(entry -> entry.player.equals(player));
    }

    public void flush() {
        checkOwner();
        while (!pending.isEmpty()) {
            await(pending.getFirst().future);
            drain();
        }
    }

    public int pending() { checkOwner(); return pending.size(); }
    public long pendingBytes() { checkOwner(); return bytes; }
    public boolean closed() { return closed; }

    private void checkOwner() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Player file queue accessed off server thread");
    }

    /**
     * Turns a failed write into the same IllegalStateException that checkFailure raises.
     */
    private void await(CompletableFuture<Void> future) {
        try {
            future.join();
        } catch (CompletionException ex) {
            throw persistenceFailure(ex.getCause());
        }
    }

    private void checkFailure() {
        if (failure.get() != null) throw persistenceFailure(failure.get());
    }

    private IllegalStateException persistenceFailure(Throwable cause) {
        return new IllegalStateException("Better Claim could not persist " + description + ". Refusing to continue with incomplete saves or load older data. Check disk space and permissions.", cause);
    }

    @Override
    public void close() {
        checkOwner();
        if (closed) return;
        try {
            flush();
        } finally {
            closed = true;
            try {
                // Runs even when flush threw. It waits for each remaining job and ignores its
                // outcome, so workers finish before shutdown.
                for (Entry entry : pending) entry.future.handle((value, error) -> null).join();
            } finally {
                worker.shutdown();
            }
        }
    }
}
