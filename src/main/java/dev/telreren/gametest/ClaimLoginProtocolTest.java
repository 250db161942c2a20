/*
 * Drives an in-memory configuration-to-game login for one pre-saved player, twice, and checks that
 * the QueuedLogins path completes a real join. run creates the player, saves its inventory and XP
 * to player storage, and calls start. start builds an EmbeddedChannel around a server-side
 * Connection and a configuration listener, sets the listener's private task fields by reflection,
 * and starts PrepareSpawnTask. tick then runs on every test tick. Phase 0 waits for spawn
 * preparation, exchanges both finish packets and checks that the login is queued. Phase 1 waits
 * three ticks and checks the joined player. close tears everything down if any step throws.
 */
package dev.telreren.gametest;

import com.mojang.authlib.GameProfile;

import dev.telreren.performance.QueuedLogins;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.UnconfiguredPipelineHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.configuration.ClientboundFinishConfigurationPacket;
import net.minecraft.network.protocol.configuration.ConfigurationProtocols;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.config.JoinWorldTask;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.ConfigSync;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.LoggerFactory;

/**
 * Runs Minecraft's real {@link PrepareSpawnTask} over an in-memory encoded
 * connection, sends both terminal configuration packets and checks that the
 * {@link QueuedLogins} handling queues the login, restores both codecs and
 * that the native player join keeps the saved inventory and XP.
 */
final class ClaimLoginProtocolTest {
    private final GameTestHelper h;
    /**
     * A random UUID keeps saved data from other runs off this profile. Both cycles reuse the same
     * profile.
     */
    private final GameProfile profile = new GameProfile(UUID.randomUUID(), "NativeLogin");
    private PrepareSpawnTask preparation;
    private EmbeddedChannel channel;
    private Connection connection;
    private ServerConfigurationPacketListenerImpl listener;
    /**
     * 0 while spawn preparation runs, 1 after the finish packets have been exchanged and the join
     * is pending.
     */
    private int phase;
    private int cycles;
    private int ticks;
    private int assertions;
    private boolean done;

    private ClaimLoginProtocolTest(GameTestHelper h) { this.h = h; }

    static void run(GameTestHelper h) {
        ClaimLoginProtocolTest test = new ClaimLoginProtocolTest(h);
        try {
            ServerPlayer p = new ServerPlayer(h.getLevel().getServer(), h.getLevel(),
                test.profile, ClientInformation.createDefault());
            var recording = new ClaimMultiplayerStressTest.RecordingConnection(p);
            var pos = h.absolutePos(BlockPos.ZERO);
            p.setPos(pos.getX() + 0.5, pos.getY() + 2, pos.getZ() + 0.5);
            p.getInventory().setItem(0, new ItemStack(
                Items.DIAMOND, 17));
            p.giveExperiencePoints(123);
            // The saved data must survive the native join below.
            h.getLevel().getServer().getPlayerList().getPlayerIo().save(p);
            recording.closeRecording();
            test.start();
            // Every failure inside a tick tears down the channel and player before being rethrown,
            // so the first cycle's state cannot leak into later tests.
            h.onEachTick(() -> {
                if (test.done) return;
                try {
                    test.tick();
                } catch (Throwable error) {
                    test.close();
                    throw new IllegalStateException("Native login protocol test failed", error);
                }
            });
        } catch (Exception error) {
            test.close();
            throw new IllegalStateException(error);
        }
    }

    private void start() throws ReflectiveOperationException {
        MinecraftServer server = h.getLevel().getServer();
        // SERVERBOUND makes this the server end of the connection.
        connection = new Connection(PacketFlow.SERVERBOUND);
        channel = new EmbeddedChannel(new ChannelInitializer<Channel>() {
            @Override protected void initChannel(Channel ch) {
                Connection.configureInMemoryPipeline(ch.pipeline(), PacketFlow.SERVERBOUND);
                connection.configurePacketHandler(ch.pipeline());
            }
        });
        NetworkRegistry.configureMockConnection(connection);
        listener = new ServerConfigurationPacketListenerImpl(server, connection,
            new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false,
                ConnectionType.NEOFORGE));
        // The real decoder is swapped for the unconfigured placeholder so the following
        // setupInboundProtocol call can install the configuration decoder in its place.
        channel.pipeline().replace("decoder", "inbound_config",
            new UnconfiguredPipelineHandler.Inbound());
        connection.setupInboundProtocol(ConfigurationProtocols.SERVERBOUND, listener);
        connection.setupOutboundProtocol(ConfigurationProtocols.CLIENTBOUND);
        ConfigSync.syncAllConfigs(listener);
        preparation = new PrepareSpawnTask(server, new NameAndId(profile));
        set("prepareSpawnTask", preparation);
        set("currentTask", new JoinWorldTask());
        // The cast through Object reaches send, inherited from the common listener, as the packet
        // sink for preparation.
        preparation.start(((ServerCommonPacketListenerImpl) (Object) listener)::send);
        // Resetting here lets the second cycle reuse the same state machine.
        phase = 0;
        ticks = 0;
    }

    private void set(String fieldName, Object value) throws ReflectiveOperationException {
        // Private listener fields are looked up by name and made accessible; a missing field
        // throws NoSuchFieldException out of start.
        Field field = ServerConfigurationPacketListenerImpl
            .class.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(listener, value);
    }

    private void tick() throws ReflectiveOperationException {
        // Pending channel tasks run first, and outbound packets are discarded so the embedded
        // channel does not accumulate them between ticks.
        channel.runPendingTasks();
        drainPackets();
        ticks++;
        check(connection.isConnected(), "Encoded connection remains open");
        if (phase == 0) {
            // tick() returns false until spawn preparation is done, so phase 0 simply repeats on
            // later ticks.
            if (!preparation.tick()) return;
            preparation.keepAlive();
            // The finish packet suspends the outbound encoder until the client acknowledges it.
            connection.send(ClientboundFinishConfigurationPacket
                .INSTANCE);
            check(channel.pipeline().get("outbound_config") != null,
                "Outbound terminal packet suspends the configuration encoder");
            // Encodes the client's acknowledgement into raw bytes, exactly as it would arrive off
            // the wire, so the real inbound decoder handles it.
            ByteBuf bytes = Unpooled.buffer();
            ConfigurationProtocols.SERVERBOUND.codec().encode(bytes,
                ServerboundFinishConfigurationPacket.INSTANCE);
            channel.writeInbound(bytes);
            // The acknowledgement is queued, not yet dispatched to the old listener.
            check(!channel.config().isAutoRead(), "Decoded terminal packet suspends inbound reads while queued");
            check(connection.getPacketListener() == listener,
                "World entry waits for the next bounded server tick");
            // The server object is cast to QueuedLogins to read its pending-login queue.
            check(((QueuedLogins) h.getLevel().getServer()).telreRen$logins().size() == 1,
                "Exactly one real terminal login is queued");
            phase = 1;
            ticks = 0;
            return;
        }
        // Phase 1 waits three ticks for the queued login to be processed before inspecting the
        // result.
        if (ticks < 3) return;

        MinecraftServer server = h.getLevel().getServer();
        ServerPlayer player = server.getPlayerList().getPlayer(profile.id());
        check(player != null, "Native Ready.spawn registered the player");
        check(connection.getPacketListener() == player.connection
            && player.connection instanceof ServerGamePacketListenerImpl,
            "Native join installed the actual game listener");
        check(channel.config().isAutoRead() && channel.pipeline().get("decoder") != null
            && channel.pipeline().get("encoder") != null, "Both game codecs and inbound reads are restored");
        check(player.getInventory().getItem(0).is(Items.DIAMOND)
            && player.getInventory().getItem(0).getCount() == 17, "Native login retained the saved inventory");
        check(player.totalExperience == 123, "Native login retained saved XP");
        check(player.level().getPlayerByUUID(profile.id()) == player, "Joined player is in the live world");

        // The player and channel are released before the next cycle builds a fresh connection for
        // the same profile.
        server.getPlayerList().remove(player);
        preparation.close();
        channel.finishAndReleaseAll();
        // The first pass leaves cycles at 1 and restarts. The second leaves it at 2 and finishes.
        if (++cycles < 2) {
            start();
            return;
        }
        done = true;
        LoggerFactory.getLogger(ClaimLoginProtocolTest.class).info(
            "BETTER_CLAIM_NATIVE_LOGIN_PROTOCOL: PASS; cycles={}, assertions={}; encoded terminal packets, native player spawn, saved inventory/XP, no TCP",
            cycles, assertions);
        h.succeed();
    }

    private void drainPackets() {
        Object packet;
        while ((packet = channel.readOutbound()) != null) ReferenceCountUtil.release(packet);
    }

    private void check(boolean success, String message) {
        // Counted before asserting, so a failing check is included in the count.
        assertions++;
        h.assertTrue(success, Component.literal(message));
    }

    /**
     * Null checks let close run after a failure partway through start, before every field has been
     * set.
     */
    private void close() {
        done = true;
        if (preparation != null) preparation.close();
        ServerPlayer player = h.getLevel().getServer().getPlayerList().getPlayer(profile.id());
        if (player != null) h.getLevel().getServer().getPlayerList().remove(player);
        if (channel != null) channel.finishAndReleaseAll();
    }
}
