/*
 * Records a JFR profile of endurance test runs. The constructor starts a recording with execution
 * sampling, slow file writes and two custom events. Callers then bracket each scenario tick with
 * begin and end, and JFR keeps a SlowTick only if it lasted at least 25 ms. When the
 * telreren.profileEndurance system property is true, action and TestAction.close add per-tick
 * timings to static arrays shared by all instances, and stop writes them as a CSV after dumping
 * the recording.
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

/** JFR capture for the endurance runs. */
final class ClaimTestProfiler {
    private final Recording recording;
    private final Path output;
    private final ThreadMXBean cpu = ManagementFactory.getThreadMXBean();
    /**
     * Thread CPU time is read only when the JVM both supports and has enabled it; otherwise
     * cpuNanos is stored as -1.
     */
    private final boolean measureCpu = cpu.isCurrentThreadCpuTimeSupported()
            && cpu.isThreadCpuTimeEnabled();
    private SlowTick tick;
    private long cpuStart;

    private static final boolean PROFILE_ACTIONS =
            Boolean.getBoolean("telreren.profileEndurance");
    /**
     * Indexed by scenario tick from 0 to 1000, so action turns away ticks above 1000 to keep the
     * index in range.
     */
    private static final long[] actionSetup = new long[1_001];
    private static final long[] actionCommit = new long[1_001];
    private static final int[] actionCount = new int[1_001];

    ClaimTestProfiler() {
        this(Path.of("endurance-profile.jfr"));
    }

    ClaimTestProfiler(Path output) {
        this.output = output;
        try {
            recording = new Recording(Configuration.getConfiguration("profile"));
            // Caps the recording at 256 MiB, which is 268,435,456 bytes.
            recording.setMaxSize(256L * 1_024L * 1_024L);
            recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(2));
            recording.enable("jdk.FileWrite").withThreshold(Duration.ofMillis(1))
                    .withStackTrace();
            recording.enable(SlowTick.class).withThreshold(Duration.ofMillis(25)).withoutStackTrace();
            recording.enable(TestAction.class).withoutThreshold().withoutStackTrace();
            recording.start();
            // This event is committed directly rather than through close, so it adds nothing to
            // the overhead arrays.
            if (PROFILE_ACTIONS) {
                TestAction warmup = new TestAction();
                warmup.phase = "profiler_initialization";
                warmup.begin();
                warmup.end();
                warmup.commit();
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot start test profiler", failure);
        }
    }

    void begin(int day, int dayTick, String phase) {
        // The CPU reading is taken before the event begins, and end subtracts it to get the tick's
        // own CPU use.
        cpuStart = measureCpu ? cpu.getCurrentThreadCpuTime() : -1L;
        tick = new SlowTick();
        tick.day = day;
        tick.dayTick = dayTick;
        tick.phase = phase;
        tick.begin();
    }

    void end() {
        // Without an open tick this does nothing, so stop may follow an end that has already run.
        if (tick != null) {
            tick.end();
            tick.cpuNanos = measureCpu ? cpu.getCurrentThreadCpuTime() - cpuStart : -1L;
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
                StringBuilder overhead = new StringBuilder("tick,events,setup_ms,commit_ms\n");
                // Only ticks with at least one action get a row. Nanosecond sums are divided by
                // 1,000,000, so 2,500,000 ns becomes 2.5 ms.
                for (int index = 0; index < actionCount.length; index++) {
                    if (actionCount[index] != 0) {
                        overhead.append(index).append(',').append(actionCount[index]).append(',')
                                .append(actionSetup[index] / 1_000_000.0).append(',')
                                .append(actionCommit[index] / 1_000_000.0).append('\n');
                    }
                }
                Files.writeString(output.resolveSibling("startup-action-overhead.csv"), overhead);
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        } finally {
            // Closing in finally releases the recording even when the dump or the CSV write
            // throws.
            recording.close();
        }
    }

    /**
     * Returns null when profiling is off or the tick is above 1000. A try-with-resources block
     * skips close for a null resource. Setup time covers event creation and begin.
     */
    static TestAction action(String phase, int tickForOverhead) {
        if (!PROFILE_ACTIONS || tickForOverhead > 1_000) {
            return null;
        }
        long start = System.nanoTime();
        TestAction event = new TestAction();
        event.phase = phase;
        event.dayTick = tickForOverhead;
        event.begin();
        actionSetup[tickForOverhead] += System.nanoTime() - start;
        actionCount[tickForOverhead]++;
        return event;
    }

    @Name("telreren.TestAction")
    @Label("Startup test action")
    @StackTrace(false)
    static final class TestAction extends Event implements AutoCloseable {
        @Label("Scenario tick") int dayTick;
        @Label("Action") String phase;

        /**
         * Ends and commits the event, then adds the time this took to the commit total for its
         * tick.
         */
        @Override
        public void close() {
            long start = System.nanoTime();
            end();
            commit();
            actionCommit[dayTick] += System.nanoTime() - start;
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
}
