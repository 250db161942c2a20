/*
 * Queues twenty configuration-stage logins at once with smooth joins enabled. It checks that
 * repeated finish packets queue each login only once, that a disconnect drops a pending login, and
 * that the rest enter the world at most two per tick in arrival order. run raises the player cap,
 * builds every connection synchronously, then registers a harness callback that polls the player
 * list until the login queue is empty. State is kept in local lists and one-element arrays so the
 * lambdas can change it. close undoes the flag, the cap, the players, the queued listeners and the
 * channels.
 */
package dev.telreren.testing;

import com.google.gson.Gson;
import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.QueuedLogins;
import dev.telreren.performance.TickWorkQueue;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2598;
import net.minecraft.class_3222;
import net.minecraft.class_3324;
import net.minecraft.class_4516;
import net.minecraft.class_8610;
import net.minecraft.class_8611;
import net.minecraft.class_8733;
import net.minecraft.class_8736;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.class_9130;
import net.minecraft.class_9157;
import net.minecraft.class_9812;
import net.minecraft.server.MinecraftServer;

public final class ClaimLoginSchedulingTest {
	public static void run(class_4516 harness) {
		MinecraftServer server = harness.method_35943().method_8503();
		TickWorkQueue queue = ((QueuedLogins) server).telreRen$logins();
		// Saved so close can write the original cap back through reflection.
		int oldMax = server.method_3760().method_14592();
		boolean old = TelreRenConfig.SMOOTH_PLAYER_JOINS.get();
		TelreRenConfig.SMOOTH_PLAYER_JOINS.set(true);
		var channels = new ArrayList<EmbeddedChannel>();
		var listeners = new ArrayList<class_8610>();
		var profiles = new ArrayList<GameProfile>();
		var order = new ArrayList<Integer>();
		var counts = new ArrayList<Integer>();
		// Single-element arrays because lambdas can only capture effectively final locals, yet
		// these values must change.
		boolean[] done = {false};
		int[] ticks = {0};
		int[] checks = {0};
		BiConsumer<Boolean, String> check = (value, message) -> { checks[0]++; harness.method_46226(value, message); };
		// Each player gets the disconnect event before removal, and leftover listeners are pulled
		// from the queue. done is set so later harness callbacks return at once, and maxPlayers is
		// restored last; this throws if that field cannot be found.
		Runnable close = () -> { TelreRenConfig.SMOOTH_PLAYER_JOINS.set(old); for (GameProfile profile : profiles) { class_3222 player = server.method_3760().method_14602(profile.getId()); if (player != null) { ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server); server.method_3760().method_14611(player); } } for (class_8610 listener : listeners) queue.remove(listener); channels.forEach(EmbeddedChannel::finishAndReleaseAll); done[0] = true; try { Field field = class_3324.class.getDeclaredField("maxPlayers"); field.setAccessible(true); field.setInt(server.method_3760(), oldMax); } catch (ReflectiveOperationException error) { throw new IllegalStateException(error); } };
		try {
			// A cap of 32 leaves room for all 20 test logins.
			Field maximum = class_3324.class.getDeclaredField("maxPlayers"); maximum.setAccessible(true); maximum.setInt(server.method_3760(), 32);
			// An empty start means every queue size checked below comes from this test alone.
			check.accept(queue.size() == 0, "Isolated native terminal queue starts empty");
			for (int i = 0; i < 20; i++) {
				class_2535 connection = new class_2535(class_2598.field_11941);
				EmbeddedChannel channel = new EmbeddedChannel(new ChannelInitializer<>() { @Override protected void initChannel(Channel ch) { class_2535.method_52911(ch.pipeline(), class_2598.field_11941); connection.method_53859(ch.pipeline()); } });
				channels.add(channel);
				GameProfile profile = new GameProfile(UUID.randomUUID(), "QueueTest" + i); profiles.add(profile);
				class_8610 listener = new class_8610(server, connection, new class_8792(profile, 0, class_8791.method_53821(), false));
				listeners.add(listener);
				channel.pipeline().replace("decoder", "inbound_config", new class_9130.class_9131());
				connection.method_56330(class_9157.field_48698, listener);
				connection.method_56329(class_9157.field_48699);
				java.lang.reflect.Field field = class_8610.class.getDeclaredField("currentTask"); field.setAccessible(true); field.set(listener, new class_8611());
				connection.method_10743(class_8733.field_48690);
				// The finish packet is delivered twice straight to the listener; the queue must
				// still gain only one entry per login.
				listener.method_52408(class_8736.field_48700); listener.method_52408(class_8736.field_48700);
			}
			// After the loop, 20 entries are queued and no profile is in the player list yet.
			check.accept(queue.size() == 20 && profiles.stream().noneMatch(candidate -> server.method_3760().method_14602(candidate.getId()) != null), "Duplicate finish packets queue once before native world entry");
			// Login 7 is disconnected and its channel closed before any tick runs, so the queue
			// must drop to 19.
			listeners.get(7).method_10839(new class_9812(class_2561.method_43470("Cancelled test login"))); channels.get(7).finishAndReleaseAll();
			check.accept(queue.size() == 19, "Disconnect immediately removes the pending login");
			harness.method_36040(() -> {
				if (done[0]) return;
				try {
					LockSupport.parkNanos(5_000_000L);
					ticks[0]++;
					for (EmbeddedChannel channel : channels) { channel.runPendingTasks(); Object packet; while ((packet = channel.readOutbound()) != null) ReferenceCountUtil.release(packet); }
					int before = order.size();
					// Records each profile's index the first time its player shows up. For
					// example, if profiles 0 and 1 appear during one tick, order becomes [0, 1]
					// and counts receives 2.
					for (class_3222 player : server.method_3760().method_14571()) for (int index = 0; index < profiles.size(); index++) if (profiles.get(index).getId().equals(player.method_5667()) && !order.contains(index)) order.add(index);
					counts.add(order.size() - before);
					check.accept(order.size() - before <= 2, "Native world entries respect the two-per-tick cap");
					check.accept(server.method_3760().method_14602(profiles.get(7).getId()) == null, "Cancelled login never enters the world");
					// While entries remain, the callback returns and waits for the next tick;
					// reaching 100 ticks fails the check.
					if (queue.size() != 0) { check.accept(ticks[0] < 100, "Bounded native queue makes progress"); return; }
					// The expected order is 0 to 19 with 7 left out: [0, 1, …, 6, 8, …, 19].
					check.accept(order.equals(IntStream.range(0, 20).filter(n -> n != 7).boxed().toList()), "Every remaining native login resumes once in arrival order");
					check.accept(counts.stream().allMatch(n -> n <= 2), "Every observed tick stays within the production cap");
					// max_entries_per_tick is the largest per-tick count seen, or 0 if counts is
					// empty.
					Files.writeString(Path.of("reference-login-scheduling-result.json"), new Gson().toJson(Map.of("success", true, "queued_logins", 20, "world_entries", 19, "cancelled", 1, "duplicate_packet_dedup", true, "ordered", true, "max_entries_per_tick", counts.stream().mapToInt(Integer::intValue).max().orElse(0), "checks", checks[0], "native_legacy_world_entry", true)));
					// close runs before the harness is told of success, so the flag and cap are
					// already restored.
					close.run(); harness.method_36036();
				} catch (Throwable error) { close.run(); throw new IllegalStateException(error); }
			});
		} catch (Throwable error) { close.run(); throw new IllegalStateException(error); }
	}
}
