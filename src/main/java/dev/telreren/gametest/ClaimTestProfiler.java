/*
 * Records a Java Flight Recorder profile of an endurance run. The constructor starts a recording
 * with 2 ms execution and native sampling, file writes of 1 ms or longer, and two custom event
 * types. begin and end bracket one scenario tick as a SlowTick event, which carries the calling
 * thread's CPU time. stop dumps the recording to the output path. When the
 * telreren.profileEndurance property is set, action and TestAction.close add per-tick setup and
 * commit costs to static arrays, and stop writes those totals as a CSV beside the recording.
 */
package dev.telreren.gametest;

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

final class ClaimTestProfiler {
	private final Recording recording;
	/**
	 * Holds the SlowTick between begin and end and is null otherwise, so end does nothing when no
	 * tick is open and stop can always call it.
	 */
	private SlowTick tick;
	private final Path output;
	private final ThreadMXBean cpu =
			ManagementFactory.getThreadMXBean();
	private final boolean measureCpu =
			cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled();
	private long cpuStart;
	private static final boolean PROFILE_ACTIONS = Boolean.getBoolean("telreren.profileEndurance");
	/**
	 * These static arrays are indexed by scenario tick 0 to 1000 and shared by every instance;
	 * action returns early for ticks above 1000.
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
			recording = new Recording(Configuration.getConfiguration("profile"));
			// 256L << 20 caps the recording at 256 MiB.
			recording.setMaxSize(256L << 20);
			recording.enable("jdk.ExecutionSample").withPeriod(Duration.ofMillis(2));
			recording.enable("jdk.NativeMethodSample").withPeriod(Duration.ofMillis(2));
			recording.enable("jdk.FileWrite").withThreshold(Duration.ofMillis(1)).withStackTrace();
			// SlowTick events shorter than 25 ms are discarded at commit, so the file only holds
			// slow ticks.
			recording.enable(SlowTick.class).withThreshold(Duration.ofMillis(25)).withoutStackTrace();
			recording.enable(TestAction.class).withoutThreshold().withoutStackTrace();
			recording.start();
			if (PROFILE_ACTIONS) {
				// This probe bypasses action, so it is not counted in the overhead arrays.
				TestAction probe = new TestAction();
				probe.phase = "profiler_initialization";
				probe.begin();
				probe.end();
				probe.commit();
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start test profiler", e);
		}
	}

	void begin(int day, int dayTick, String phase) {
		// A value of -1 means CPU time is unavailable, and end then stores -1 rather than a
		// difference.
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
			// For example, 5_000_000 ns at begin and 12_000_000 ns here gives cpuNanos of
			// 7_000_000, which is 7 ms.
			tick.cpuNanos = measureCpu ? cpu.getCurrentThreadCpuTime() - cpuStart : -1L;
			tick.commit();
			tick = null;
		}
	}

	void stop() {
		end();
		try {
			recording.stop();
			// The finally block closes the recording even if the dump or the CSV write throws.
			recording.dump(output);
			if (PROFILE_ACTIONS) {
				StringBuilder builder = new StringBuilder("tick,events,setup_ms,commit_ms\n");
				for (int tick = 0; tick < actionCount.length; tick++) {
					// Ticks with no actions are skipped, and nanoseconds are divided by
					// 1_000_000.0, so a setup total of 1_500_000 prints as 1.5.
					if (actionCount[tick] == 0) continue;
					builder.append(tick).append(',').append(actionCount[tick]).append(',')
							.append(actionSetup[tick] / 1_000_000.0).append(',')
							.append(actionCommit[tick] / 1_000_000.0).append('\n');
				}
				// resolveSibling puts the CSV in the same directory as the JFR file.
				Files.writeString(output.resolveSibling("startup-action-overhead.csv"), builder);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			recording.close();
		}
	}

	/**
	 * Returns null when profiling is off or the tick exceeds 1000, which try-with-resources
	 * tolerates. The setup time covers only event creation and begin.
	 */
	static TestAction action(String phase, int tick) {
		if (!PROFILE_ACTIONS || tick > 1000) return null;
		long setupStart = System.nanoTime();
		TestAction event = new TestAction();
		event.phase = phase;
		event.dayTick = tick;
		event.begin();
		actionSetup[tick] += System.nanoTime() - setupStart;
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
			long commitStart = System.nanoTime();
			end();
			commit();
			actionCommit[dayTick] += System.nanoTime() - commitStart;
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
