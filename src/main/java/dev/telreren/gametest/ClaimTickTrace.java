/*
 * Collects timing windows for GameTest ticks. The constructor publishes the instance through the
 * static current field and registers it on the NeoForge event bus. begin opens a window. Level and
 * entity tick events for this server then add wall-clock time, and the static sectionStart and
 * sectionEnd let other code add named sections. end keeps a window only if it lasted 25 ms or
 * more, had sections, or fell on day 1 ticks 4160 to 4180, and it keeps at most 4096 windows. stop
 * closes the last window, unregisters the instance, and writes all windows to tick-trace.json with
 * Gson.
 */
package dev.telreren.gametest;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Event-scoped tick attribution for slow or suspicious GameTest windows. */
public final class ClaimTickTrace {
	/**
	 * This is the shared instance read by the static section methods. The constructor sets it and
	 * stop clears it, so a newly constructed trace replaces the earlier one.
	 */
	private static ClaimTickTrace current;
	private final MinecraftServer server;
	private final ThreadMXBean cpu =
			ManagementFactory.getThreadMXBean();
	private final RuntimeMXBean runtime =
			ManagementFactory.getRuntimeMXBean();
	private final boolean measureCpu =
			cpu.isCurrentThreadCpuTimeSupported() && cpu.isThreadCpuTimeEnabled();
	private final List<Map<String, Object>> windows = new ArrayList<>();
	/**
	 * Insertion order keeps sections in the JSON in the order first seen, and repeated names add
	 * together.
	 */
	private final Map<String, Long> sections = new LinkedHashMap<>();
	private long started;
	private long cpuStart;
	private long levelStart;
	private long levels;
	private long entities;
	private long entityStart;
	private long longestEntity;
	private int day;
	private int tick;
	private int entityCount;
	private int dropped;
	private String phase;
	private String longestType = "";
	private Entity currentEntity;
	private boolean active;

	ClaimTickTrace(MinecraftServer server) {
		this.server = server;
		current = this;
		NeoForge.EVENT_BUS.register(this);
	}

	/** Returns a start timestamp for a scoped section, or 0 when tracing is inactive. */
	public static long sectionStart() {
		// A return of 0 marks inactive. sectionEnd skips a 0 start, so a section begun while
		// inactive is never recorded.
		return current != null && current.active ? System.nanoTime() : 0L;
	}

	public static void sectionEnd(String name, long start) {
		if (start != 0L && current != null && current.active) {
			// For example, two "claims" sections of 3 ms and 4 ms in one window merge into
			// 7_000_000 ns.
			current.sections.merge(name, System.nanoTime() - start, Long::sum);
		}
	}

	void begin(int day, int tick, String phase) {
		this.day = day;
		this.tick = tick;
		this.phase = phase;
		longestEntity = 0L;
		entities = 0L;
		levels = 0L;
		entityCount = 0;
		longestType = "";
		currentEntity = null;
		active = true;
		// Every counter is reset so that windows stay independent. levelStart and entityStart are
		// set by the Pre handlers instead.
		sections.clear();
		cpuStart = measureCpu ? cpu.getCurrentThreadCpuTime() : -1L;
		started = System.nanoTime();
	}

	/**
	 * LOWEST on Pre and HIGHEST on Post mean the measured span leaves out the other listeners that
	 * run on these events.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void levelBefore(LevelTickEvent.Pre event) {
		if (active && event.getLevel().getServer() == server) levelStart = System.nanoTime();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void levelAfter(LevelTickEvent.Post event) {
		// This adds up time across every level of this server ticked within the window.
		if (active && event.getLevel().getServer() == server) levels += System.nanoTime() - levelStart;
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void entityBefore(EntityTickEvent.Pre event) {
		if (active && event.getEntity().level().getServer() == server) {
			currentEntity = event.getEntity();
			entityStart = System.nanoTime();
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public void entityAfter(EntityTickEvent.Post event) {
		// Comparing identity with the entity stored in Pre pairs each Post with its own Pre, so a
		// Post for any other entity is ignored.
		if (active && event.getEntity() == currentEntity) {
			long time = System.nanoTime() - entityStart;
			entities += time;
			entityCount++;
			if (time > longestEntity) {
				longestEntity = time;
				// Records the Java class name of the slowest single entity tick in the window.
				longestType = currentEntity.getClass().getName();
			}
			currentEntity = null;
		}
	}

	void end() {
		if (!active) return;
		// The total spans everything from begin to here, so the level, entity and section times
		// overlap it and do not add up to it.
		long total = System.nanoTime() - started;
		long usedCpu = measureCpu ? cpu.getCurrentThreadCpuTime() - cpuStart : -1L;
		active = false;
		// For example, a 10 ms window with no sections on day 2 is discarded, while a 10 ms window
		// at day 1 tick 4170 is kept.
		if (total < 25_000_000L && sections.isEmpty() && (day != 1 || tick < 4160 || tick > 4180)) return;
		// dropped counts the windows that qualified but arrived after the 4096-window cap was
		// reached.
		if (windows.size() >= 4096) { dropped++; return; }
		var window = new LinkedHashMap<String, Object>();
		window.put("day", day);
		window.put("tick", tick);
		window.put("phase", phase);
		window.put("end_jvm_uptime_ms", runtime.getUptime());
		window.put("total_ms", total / 1_000_000.0);
		// When CPU timing is unavailable, usedCpu is -1 and shows up as -1.0E-6.
		window.put("cpu_ms", usedCpu / 1_000_000.0);
		window.put("levels_ms", levels / 1_000_000.0);
		window.put("entities_ms", entities / 1_000_000.0);
		window.put("entity_ticks", entityCount);
		window.put("longest_entity_ms", longestEntity / 1_000_000.0);
		window.put("longest_entity_type", longestType);
		var measured = new LinkedHashMap<String, Double>();
		sections.forEach((name, nanos) -> measured.put(name, nanos / 1_000_000.0));
		window.put("sections_ms", measured);
		windows.add(window);
	}

	void stop() {
		end();
		// Clearing current first makes later sectionStart calls return 0 and later sectionEnd
		// calls do nothing.
		current = null;
		NeoForge.EVENT_BUS.unregister(this);
		try {
			// The path is relative, so the file is written to the process working directory, and
			// any existing file there is replaced.
			Files.writeString(Path.of("tick-trace.json"),
					new GsonBuilder().setPrettyPrinting().create().toJson(Map.of("windows", windows, "dropped", dropped, "scope",
							"Optional level/entity event timing. CPU clock may be coarse. No sampling profiler; native GC/safepoint log uses JVM uptime. Timings are inclusive, not additive.")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
