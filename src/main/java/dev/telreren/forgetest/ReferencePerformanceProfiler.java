/*
 * Records a Java Flight Recorder profile of a test run and dumps it to a file when stopped.
 * Callers bracket each tick with begin() and end(), which emit a SlowTick event that carries the
 * thread CPU time spent. When the telreren.profileEndurance system property is true, action() also
 * opens per-tick TestAction events. The static arrays then total setup and commit cost for each
 * tick, and stop() writes those totals as a CSV next to the recording.
 */
package dev.telreren.forgetest;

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

final class ReferencePerformanceProfiler {
    private final Recording recording;
    private ReferencePerformanceProfiler.SlowTick tick;
    private final java.nio.file.Path output;
    private final ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
    /**
     * CPU time is read only when it is both supported and enabled; otherwise cpuNanos records -1.
     */
    private final boolean measureCpu = cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled();
    private long cpuStart;

    ReferencePerformanceProfiler() {
        this(Path.of("endurance-profile.jfr"));
    }

    ReferencePerformanceProfiler(Path output) {
        this.output = output;
        try {
            recording = new Recording(Configuration.getConfiguration("profile"));
            recording.setMaxSize(256L * 1024 * 1024);
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.FileWrite").withThreshold(Duration.ofMillis(1)).withStackTrace();
            // Ticks under 25 ms are dropped by the threshold, so only slow ticks reach the
            // recording.
            recording.enable(SlowTick.class).withThreshold(Duration.ofMillis(25)).withoutStackTrace();
            recording.enable(TestAction.class).withoutThreshold().withoutStackTrace();
            recording.start();
            // PROFILE_ACTIONS is declared further down, but static initialisation finishes before
            // any constructor runs, so the flag is already set here.
            if (PROFILE_ACTIONS) {
                var bootstrap = new TestAction();
                bootstrap.phase = "profiler_initialization";
                bootstrap.begin();
                bootstrap.end();
                bootstrap.commit();
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot start test profiler", failure);
        }
    }

    void begin(int day, int dayTick, String phase) {
        cpuStart = measureCpu ? cpu.getCurrentThreadCpuTime() : -1;
        // A tick left open by a missing end() is replaced here and never committed.
        tick = new SlowTick();
        tick.day = day;
        tick.dayTick = dayTick;
        tick.phase = phase;
        tick.begin();
    }

    void end() {
        // Calling end() without a matching begin(), or twice in a row, does nothing.
        if (tick != null) {
            tick.end();
            tick.cpuNanos = measureCpu ? cpu.getCurrentThreadCpuTime() - cpuStart : -1;
            tick.commit();
            tick = null;
        }
    }

    void stop() {
        // Commits any open tick before the recording stops, so the last tick is included.
        end();
        try {
            recording.stop();
            recording.dump(output);
            if (PROFILE_ACTIONS) {
                var csv = new StringBuilder("tick,events,setup_ms,commit_ms\n");
                // Only ticks with at least one action get a row; nanoseconds become milliseconds,
                // e.g. 2_500_000 is written as 2.5.
                for (int i = 0; i < actionCount.length; i++) {
                    if (actionCount[i] != 0) {
                        csv.append(i).append(',').append(actionCount[i]).append(',')
                            .append(actionSetup[i] / 1_000_000d).append(',')
                            .append(actionCommit[i] / 1_000_000d).append('\n');
                    }
                }
                Files.writeString(output.resolveSibling("startup-action-overhead.csv"), csv);
            }
        } catch (java.io.IOException failure) {
            throw new java.io.UncheckedIOException(failure);
        } finally {
            // The recording is closed even when dumping or writing the CSV fails.
            recording.close();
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

    private static final boolean PROFILE_ACTIONS = Boolean.getBoolean("telreren.profileEndurance");
    /**
     * Size 1_001 covers ticks 0 through 1000 inclusive, matching the limit in action().
     */
    private static final long[] actionSetup = new long[1_001];
    private static final long[] actionCommit = new long[1_001];
    private static final int[] actionCount = new int[1_001];

    static TestAction action(String phase, int tick) {
        // Callers can use the result in try-with-resources, which skips close() on a null
        // resource.
        if (!PROFILE_ACTIONS || tick > 1_000) return null;
        var started = System.nanoTime();
        var event = new TestAction();
        event.phase = phase;
        event.dayTick = tick;
        event.begin();
        // Setup cost covers creating the event and calling begin(), and it accumulates per tick
        // across every call.
        actionSetup[tick] += System.nanoTime() - started;
        actionCount[tick]++;
        return event;
    }

    @Name("telreren.TestAction")
    @Label("Startup test action")
    @StackTrace(false)
    static final class TestAction extends Event implements AutoCloseable {
        @Label("Scenario tick") int dayTick;
        @Label("Action") String phase;

        @Override
        public void close() {
            long started = System.nanoTime();
            end();
            commit();
            // Adds the cost of end() plus commit() to the counter for this event's tick.
            actionCommit[dayTick] += System.nanoTime() - started;
        }
    }
}
