/*
 * Rate-limits claim packets per player, with separate fixed windows for map and action requests
 * measured in server ticks. Budgets live in a static map that holds its player keys weakly; clear
 * removes them and transferPlayer moves one to a replacement player object.
 */
package dev.telreren.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ClaimRequestLimiter {
	public enum Kind {
		MAP,
		ACTION
	}

	private static final Map<ServerPlayer, Budget> BUDGETS = new WeakHashMap<>();

	private ClaimRequestLimiter() {
	}

	public static boolean allow(ServerPlayer player, Kind kind) {
		return BUDGETS.computeIfAbsent(player, ignored -> new Budget())
				.allow(kind, player.level().getServer().getTickCount());
	}

	public static void clear(ServerPlayer player) {
		BUDGETS.remove(player);
	}

	public static void transferPlayer(ServerPlayer original, ServerPlayer replacement) {
		var budget = BUDGETS.remove(original);
		if (budget != null) {
			BUDGETS.put(replacement, budget);
		}
	}

	public static void clear(MinecraftServer server) {
		BUDGETS.keySet().removeIf(player -> player.level().getServer() == server);
	}

	static final class Budget {
		/**
		 * Maps allow 2 requests per 10 ticks, and actions allow 12 per 20 ticks.
		 */
		private final Window maps = new Window(2, 10);
		private final Window actions = new Window(12, 20);

		boolean allow(Kind kind, int tick) {
			return (kind == Kind.MAP ? maps : actions).allow(tick);
		}
	}

	private static final class Window {
		private final int maximum;
		private final int duration;
		private int start;
		private int accepted;

		Window(int maximum, int duration) {
			this.maximum = maximum;
			this.duration = duration;
		}

		boolean allow(int tick) {
			// Example for maps: requests at ticks 100 and 101 pass, 105 is refused, and 110 opens
			// a new window because 110 - 100 reaches 10.
			if (accepted == 0 || tick - start >= duration) {
				start = tick;
				accepted = 0;
			}
			if (accepted >= maximum) {
				return false;
			}
			accepted++;
			return true;
		}
	}
}
