/*
 * Records a JFR file during an endurance test. The constructor builds and starts a recording of
 * execution and native stack samples, slow file writes, tick events and action events. Callers
 * call begin before end around each scenario tick, and end commits a SlowTick with the thread's
 * CPU time when the JVM supports and enables it. When the system property
 * telreren.profileEndurance is true, action opens TestAction events that callers close, and each
 * tick's setup and commit nanoseconds add up in static arrays. stop ends any open tick, dumps the
 * recording to the output path and, with action profiling on, writes a CSV summary beside it.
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

/** JFR recording of slow test ticks and, when enabled, individual test actions. */
final class ClaimTestProfiler {
    private final Recording recording;
    /**
     * Holds the tick event between begin and end and is null otherwise, so a repeated end, or the
     * end inside stop, commits nothing.
     */
    private SlowTick tick;
    private final Path output;
    private final ThreadMXBean cpu =
            ManagementFactory.getThreadMXBean();
    private final boolean measureCpu = cpu.isCurrentThreadCpuTimeSupported()
            && cpu.isThreadCpuTimeEnabled();
    /**
     * Read on the calling thread, so begin and end must run on the same thread for the difference
     * to mean anything.
     */
    private long cpuStart;
    private static final boolean PROFILE_ACTIONS = Boolean.getBoolean(
            "telreren.profileEndurance");
    /**
     * Slots 0 to 1000 hold per-tick totals. The arrays are static and never reset, so all profiler
     * instances in one JVM add to the same totals.
     */
    private static final long[] actionSetup = new long[1001];
    private static final long[] actionCommit = new long[1001];
    private static final int[] actionCount = new int[1001];

    ClaimTestProfiler() {
        this(Path.of("endurance-profile.jfr"));
    }

    ClaimTestProfiler(Path output) {
        this.output = output;
        try {
            recording = new Recording(
                    Configuration.getConfiguration("profile"));
            // Caps the recording at 256 MiB, and JFR discards the oldest data beyond that size.
            recording.setMaxSize(256L * 1024 * 1024);
            // Sample Java and native stacks every 2 ms.
            recording.enable("jdk.ExecutionSample")
                    .withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.NativeMethodSample")
                    .withPeriod(Duration.ofMillis(2));
            // Only file writes of at least 1 ms, with stack traces.
            recording.enable("jdk.FileWrite")
                    .withThreshold(Duration.ofMillis(1))
                    .withStackTrace();
            // Only ticks of at least 25 ms.
            recording.enable(SlowTick.class)
                    .withThreshold(Duration.ofMillis(25))
                    .withoutStackTrace();
            // Every action event is kept regardless of how short it is.
            recording.enable(TestAction.class).withoutThreshold().withoutStackTrace();
            recording.start();
            if (PROFILE_ACTIONS) {
                // Place the costly JFR initialization outside every testable action.
                var probe = new TestAction();
                probe.phase = "profiler_initialization";
                probe.begin();
                probe.end();
                probe.commit();
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot start test profiler", error);
        }
    }

    void begin(int day, int dayTick, String phase) {
        cpuStart = measureCpu ? cpu.getCurrentThreadCpuTime() : -1L;
        tick = new SlowTick();
        tick.day = day;
        tick.dayTick = dayTick;
        tick.phase = phase;
        tick.begin();
    }

    void end() {
        if (tick != null) {
            tick.end();
            // For example, a start of 5_000_000 and a reading of 32_000_000 give 27_000_000 ns;
            // the value is -1 when CPU time cannot be measured.
            tick.cpuNanos = measureCpu ? cpu.getCurrentThreadCpuTime() - cpuStart : -1L;
            // The event is written only if it lasted at least the 25 ms threshold.
            tick.commit();
            tick = null;
        }
    }

    void stop() {
        end();
        try {
            recording.stop();
            recording.dump(output);
            if (PROFILE_ACTIONS) {
                var report = new StringBuilder("tick,events,setup_ms,commit_ms\n");
                for (int tick = 0; tick < actionCount.length; tick++) {
                    if (actionCount[tick] != 0) {
                        // Ticks with no actions are skipped, and nanoseconds are divided by 1e6
                        // into milliseconds, so 1_500_000 ns is written as 1.5.
                        report.append(tick).append(',').append(actionCount[tick])
                                .append(',').append(actionSetup[tick] / 1_000_000D)
                                .append(',').append(actionCommit[tick] / 1_000_000D)
                                .append('\n');
                    }
                }
                Files.writeString(output.resolveSibling("startup-action-overhead.csv"), report);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } finally {
            // Runs even if the dump or CSV write fails, so the recording's resources are always
            // released.
            recording.close();
        }
    }

    /** Starts an action event, or returns null when action profiling is off or the tick is past 1000. */
    static TestAction action(String name, int tick) {
        // The arrays have 1001 slots, so ticks above 1000 are not profiled; tick must also be
        // non-negative to index them.
        if (!PROFILE_ACTIONS || tick > 1000) {
            return null;
        }
        var start = System.nanoTime();
        var event = new TestAction();
        event.phase = name;
        event.dayTick = tick;
        event.begin();
        // Counts only the cost of creating the event and calling begin, not the action itself.
        actionSetup[tick] += System.nanoTime() - start;
        actionCount[tick]++;
        return event;
    }

    @Name("telreren.TestAction")
    @Label("Startup test action")
    @StackTrace(false)
    static final class TestAction extends Event implements AutoCloseable {
        @Label("Scenario tick")
        int dayTick;
        @Label("Action")
        String phase;

        @Override
        public void close() {
            // The time spent in end and commit goes to this event's tick slot, which is always in
            // range because action already checked the tick.
            var start = System.nanoTime();
            end();
            commit();
            actionCommit[dayTick] += System.nanoTime() - start;
        }
    }

    @Name("telreren.TestTick")
    @Label("Better Claim test tick")
    @StackTrace(false)
    static final class SlowTick extends Event {
        @Label("Server thread CPU nanoseconds; -1 if unavailable")
        long cpuNanos;
        @Label("Scenario day")
        int day;
        @Label("Scenario tick")
        int dayTick;
        @Label("Phase")
        String phase;
    }
}
