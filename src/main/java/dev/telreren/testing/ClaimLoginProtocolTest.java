/*
 * Drives two full login cycles through an in-memory Netty EmbeddedChannel with smooth player joins
 * switched on. It checks that an encoded terminal configuration packet is queued instead of
 * handled at once, and that a later tick finishes world entry with the saved inventory and XP
 * intact. run stores that player state and calls start, which builds a fresh connection and
 * listener for each cycle; the harness then calls tick repeatedly. phase moves from 0 (send the
 * terminal packets) to 1 (wait, then verify). The flag's earlier value is restored either by the
 * success path or by close on failure.
 */
package dev.telreren.testing;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.PlayerListDataAccessor;
import dev.telreren.performance.QueuedLogins;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2535;
import net.minecraft.class_2598;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_4516;
import net.minecraft.class_8610;
import net.minecraft.class_8611;
import net.minecraft.class_8733;
import net.minecraft.class_8736;
import net.minecraft.class_8791;
import net.minecraft.class_8792;
import net.minecraft.class_9130;
import net.minecraft.class_9157;
import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

public final class ClaimLoginProtocolTest {
	private final class_4516 harness;
	private final GameProfile profile = new GameProfile(UUID.randomUUID(), "NativeLogin");
	/**
	 * Captured when the object is built, before run sets the flag to true, so restoring it gives
	 * back the caller's setting.
	 */
	private final boolean previous = TelreRenConfig.SMOOTH_PLAYER_JOINS.get();
	private EmbeddedChannel channel;
	private class_2535 connection;
	private class_8610 listener;
	/**
	 * ticks is reset on every phase change and on every new cycle, and assertions counts each
	 * check call for the log line and result file.
	 */
	private int phase, cycles, ticks, assertions;
	/**
	 * Once set, the harness callback does nothing more, whether the test passed or close ran.
	 */
	private boolean done;

	private ClaimLoginProtocolTest(class_4516 harness) {
		this.harness = harness;
	}

	public static void run(class_4516 harness) {
		ClaimLoginProtocolTest test = new ClaimLoginProtocolTest(harness);
		TelreRenConfig.SMOOTH_PLAYER_JOINS.set(true);
		try {
			class_3222 player = new class_3222(harness.method_35943().method_8503(), harness.method_35943(), test.profile, class_8791.method_53821());
			ClaimMultiplayerStressTest.RecordingConnection recording = new ClaimMultiplayerStressTest.RecordingConnection(player);
			class_2338 pos = harness.method_36052(class_2338.field_10980);
			player.method_5814(pos.method_10263() + .5, pos.method_10264() + 2, pos.method_10260() + .5);
			// tick later compares against these exact values: slot 0 must again hold 17 of this
			// item, and field_7495 must equal the 123 passed here.
			player.method_31548().method_5447(0, new class_1799(class_1802.field_8477, 17));
			player.method_7255(123);
			PlayerListDataAccessor.get(harness.method_35943().method_8503().method_3760()).method_262(player);
			recording.closeRecording();
			test.start();
			// The harness calls this callback again and again until done is set. On any throwable,
			// close restores the flag and removes the player before the failure is rethrown.
			harness.method_36040(() -> { if (!test.done) try { test.tick(); } catch (Throwable e) { test.close(); throw new IllegalStateException("Native login protocol test failed", e); } });
		} catch (Exception e) { test.close(); throw new IllegalStateException(e); }
	}

	private void start() throws ReflectiveOperationException {
		MinecraftServer server = harness.method_35943().method_8503();
		connection = new class_2535(class_2598.field_11941);
		// The initializer runs inside the EmbeddedChannel constructor, so the pipeline handlers
		// and the connection binding exist before the listener below is created.
		channel = new EmbeddedChannel(new ChannelInitializer<>() { @Override protected void initChannel(Channel ch) { class_2535.method_52911(ch.pipeline(), class_2598.field_11941); connection.method_53859(ch.pipeline()); } });
		listener = new class_8610(server, connection, new class_8792(profile, 0, class_8791.method_53821(), false));
		// This swaps the "decoder" handler out; phase 1 later requires a handler named "decoder"
		// to be present again.
		channel.pipeline().replace("decoder", "inbound_config", new class_9130.class_9131());
		connection.method_56330(class_9157.field_48698, listener);
		connection.method_56329(class_9157.field_48699);
		set("currentTask", new class_8611());
		// Resetting here lets a second call to start begin a new cycle in phase 0.
		phase = 0; ticks = 0;
	}

	private void set(String name, Object value) throws ReflectiveOperationException {
		Field field = class_8610.class.getDeclaredField(name); field.setAccessible(true); field.set(listener, value);
	}

	private void tick() throws ReflectiveOperationException {
		// Sleeps about 5 ms on every call, which slows each harness tick.
		LockSupport.parkNanos(5_000_000L);
		channel.runPendingTasks();
		// Outbound packets are only discarded, but each one is released so its buffer is not
		// leaked.
		drainPackets();
		ticks++;
		check(connection.method_10758(), "Encoded connection remains open");
		if (phase == 0) {
			// The outbound terminal packet goes first, and the check below expects it to leave an
			// "outbound_config" handler in the pipeline.
			connection.method_10743(class_8733.field_48690);
			check(channel.pipeline().get("outbound_config") != null, "Outbound terminal packet suspends the configuration encoder");
			ByteBuf bytes = Unpooled.buffer();
			// The inbound packet is encoded into raw bytes with the stage's codec, so writeInbound
			// passes it through the real decoder instead of handing it straight to the listener.
			class_9157.field_48698.comp_2236().encode(bytes, class_8736.field_48700);
			channel.writeInbound(bytes);
			// At this point the login must be waiting, not done: reads are paused, the listener is
			// unchanged and the queue holds one entry.
			check(!channel.config().isAutoRead(), "Decoded terminal packet suspends inbound reads while queued");
			check(connection.method_10744() == listener, "World entry waits for the next bounded server tick");
			check(((QueuedLogins) harness.method_35943().method_8503()).telreRen$logins().size() == 1, "Exactly one real terminal login is queued");
			phase = 1; ticks = 0; return;
		}
		// ticks is 0 after phase 0 and rises at the start of each call, so verification runs on
		// the third call after the packets were sent.
		if (ticks < 3) return;
		MinecraftServer server = harness.method_35943().method_8503();
		class_3222 player = server.method_3760().method_14602(profile.getId());
		check(player != null, "Native 1.21.1 placeNewPlayer registered the player");
		check(connection.method_10744() == player.field_13987 && player.field_13987 instanceof class_3244, "Native join installed the actual game listener");
		check(channel.config().isAutoRead() && channel.pipeline().get("decoder") != null && channel.pipeline().get("encoder") != null, "Both game codecs and inbound reads are restored");
		check(player.method_31548().method_5438(0).method_31574(class_1802.field_8477) && player.method_31548().method_5438(0).method_7947() == 17, "Native login retained the saved inventory");
		check(player.field_7495 == 123, "Native login retained saved XP");
		check(player.method_37908().method_18470(profile.getId()) == player, "Joined player is in the live world");
		// The disconnect event fires before the player is removed, and the channel is released, so
		// the next cycle starts without this player registered.
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, server);
		server.method_3760().method_14611(player); channel.finishAndReleaseAll();
		// After the first cycle cycles becomes 1 and a new cycle starts; after the second it
		// reaches 2 and the test finishes.
		if (++cycles < 2) { start(); return; }
		done = true;
		LoggerFactory.getLogger(ClaimLoginProtocolTest.class).info("BETTER_CLAIM_NATIVE_LOGIN_PROTOCOL: PASS; cycles={}, assertions={}; encoded terminal packets, native player spawn, saved inventory/XP, no TCP", cycles, assertions);
		// Written to the working directory; only cycles and checks vary, and every other field is
		// a fixed value.
		try { Files.writeString(Path.of("reference-login-protocol-result.json"), "{\"success\":true,\"cycles\":" + cycles + ",\"checks\":" + assertions + ",\"encoded_terminal_packet\":true,\"native_world_entry\":true,\"transport\":\"embedded_netty\",\"minecraft_legacy_join_path\":true}"); } catch (IOException e) { throw new IllegalStateException(e); }
		TelreRenConfig.SMOOTH_PLAYER_JOINS.set(previous); harness.method_36036();
	}

	private void drainPackets() {
		// readOutbound returns null once the queue is empty, which ends the loop.
		Object packet; while ((packet = channel.readOutbound()) != null) ReferenceCountUtil.release(packet);
	}

	private void check(boolean success, String message) { assertions++; harness.method_46226(success, message); }
	/**
	 * close may run before start has built a channel, hence the null guard. The player is looked
	 * up by profile id, since the field may never have been filled in.
	 */
	private void close() { TelreRenConfig.SMOOTH_PLAYER_JOINS.set(previous); done = true; class_3222 player = harness.method_35943().method_8503().method_3760().method_14602(profile.getId()); if (player != null) harness.method_35943().method_8503().method_3760().method_14611(player); if (channel != null) channel.finishAndReleaseAll(); }
}
