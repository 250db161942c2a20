/*
 * Profiles scenario ticks with a JFR recording and can also measure the cost of emitting
 * per-action events. Callers pair begin and end around each tick, and the open SlowTick is kept in
 * a field between the two calls, so calls must not overlap. When the profileEndurance property is
 * set, the static action method opens a TestAction, and closing it with try-with-resources adds to
 * shared per-tick timing arrays. stop closes any open tick, dumps the recording and writes those
 * totals as a CSV beside the dump.
 */
package dev.telreren.testing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import jdk.jfr.Configuration;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Recording;
import jdk.jfr.StackTrace;

/**
 * Records a JFR profile of test ticks and, when enabled, the overhead of
 * per-action events during the first 1000 ticks.
 */
final class ReferencePerformanceProfiler {
    @Name("telreren.TestAction")
    @Label("Startup test action")
    @StackTrace(false)
    static final class TestAction extends Event implements AutoCloseable {
        @Label("Scenario tick") int dayTick;
        @Label("Action") String phase;
        /**
         * Times only end and commit. The result is added to the slot for dayTick, which must be 0
         * to 1000 because the arrays hold 1001 entries.
         */
        @Override public void close() {
            long close = System.nanoTime();
            end();
            commit();
            actionCommit[dayTick] += System.nanoTime() - close;
        }
    }

    @Name("telreren.TestTick")
    @Label("Better Claim test tick")
    @StackTrace(false)
    static final class SlowTick extends Event {
        @Label("Scenario day") int day;
        @Label("Scenario tick") int dayTick;
        @Label("Phase") String phase;
        @Label("Server thread CPU nanoseconds; -1 if unavailable") long cpuNanos;
    }

    private final Recording recording;
    private final Path output;
    private final ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
    /**
     * When false, every tick reports cpuNanos as -1 rather than a misleading zero.
     */
    private final boolean measureCpu = cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled();
    private long cpuStart;
    private SlowTick tick;
    private static final boolean PROFILE_ACTIONS =
            Boolean.getBoolean("telreren.profileEndurance");
    /**
     * These static totals are indexed by day tick and shared by all instances. They are never
     * reset, so values add up across profilers in the same JVM.
     */
    private static final long[] actionSetup = new long[1001];
    private static final long[] actionCommit = new long[1001];
    private static final int[] actionCount = new int[1001];

    ReferencePerformanceProfiler() {
        this(Path.of("endurance-profile.jfr"));
    }

    /** Starts a JFR recording that is dumped to {@code output} when stopped. */
    ReferencePerformanceProfiler(Path output) {
        this.output = output;
        try {
            recording = new Recording(Configuration.getConfiguration("profile"));
            recording.setMaxSize(256L * 1024 * 1024);
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.FileWrite").withThreshold(Duration.ofMillis(1)).withStackTrace();
            if (Boolean.getBoolean("telreren.profileClassLoads")) {
                recording.enable("jdk.ClassLoad").withThreshold(Duration.ofMillis(1)).withStackTrace();
            }
            // SlowTick is kept only when begin to end lasts at least 25 ms, so commit drops
            // shorter ticks. TestAction has no threshold, so every action is recorded.
            recording.enable(SlowTick.class).withThreshold(Duration.ofMillis(25)).withoutStackTrace();
            recording.enable(TestAction.class).withoutThreshold().withoutStackTrace();
            recording.start();
            // Commits one action when the recording starts. It calls commit directly instead of
            // close, so nothing is counted in the overhead arrays.
            if (PROFILE_ACTIONS) {
                TestAction warm = new TestAction();
                warm.phase = "profiler_initialization";
                warm.begin();
                warm.end();
                warm.commit();
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot start test profiler", error);
        }
    }

    void begin(int day, int dayTick, String phase) {
        // Calling begin again before end replaces the open tick, and the earlier one is never
        // committed.
        cpuStart = measureCpu ? cpu.getCurrentThreadCpuTime() : -1;
        tick = new SlowTick();
        tick.day = day;
        tick.dayTick = dayTick;
        tick.phase = phase;
        tick.begin();
    }

    void end() {
        // Makes end a no-op without a matching begin, so stop can always call it.
        if (tick == null) return;
        tick.end();
        tick.cpuNanos = measureCpu ? cpu.getCurrentThreadCpuTime() - cpuStart : -1;
        tick.commit();
        tick = null;
    }

    /** Stops and dumps the recording, then writes the action overhead CSV if enabled. */
    void stop() {
        // Commits any tick still open before recording stops, so it is not lost from the dump.
        end();
        try {
            recording.stop();
            recording.dump(output);
            if (PROFILE_ACTIONS) {
                StringBuilder overhead = new StringBuilder("tick,events,setup_ms,commit_ms\n");
                for (int i = 0; i < actionCount.length; i++) {
                    if (actionCount[i] != 0) {
                        // Only ticks that had actions are written. Nanoseconds become
                        // milliseconds, so 2,500,000 ns of setup is written as 2.5.
                        overhead.append(i).append(',').append(actionCount[i])
                                .append(',').append(actionSetup[i] / 1_000_000.0)
                                .append(',').append(actionCommit[i] / 1_000_000.0)
                                .append('\n');
                    }
                }
                Files.writeString(output.resolveSibling("startup-action-overhead.csv"),
                        overhead);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } finally {
            // Runs even if dump or the CSV write fails, so the recording is always released.
            recording.close();
        }
    }

    static TestAction action(String phase, int dayTick) {
        // Returns null when profiling is off or past tick 1000. Java's try-with-resources skips
        // close for a null resource, so callers can wrap the result unconditionally.
        if (!PROFILE_ACTIONS || dayTick > 1000) return null;
        long setup = System.nanoTime();
        TestAction action = new TestAction();
        action.phase = phase;
        action.dayTick = dayTick;
        action.begin();
        actionSetup[dayTick] += System.nanoTime() - setup;
        actionCount[dayTick]++;
        return action;
    }
}
