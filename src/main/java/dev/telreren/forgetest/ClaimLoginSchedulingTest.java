/*
 * Exercises the server's login queue, reached by casting the server to QueuedLogins. Twenty fake
 * configuration listeners each receive the finish packet twice, and one of them is then
 * disconnected. Thirty ticks later the test checks that the other nineteen spawned once each, in
 * arrival order, with at most two per tick. A standalone PrepareSpawnTask then shows that start
 * enqueues a read and close removes it. SMOOTH_PLAYER_JOINS is forced on and restored on both exit
 * paths, which also release every channel.
 */
package dev.telreren.forgetest;

import com.mojang.authlib.GameProfile;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.QueuedLogins;
import dev.telreren.performance.TickWorkQueue;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.configuration.ServerboundFinishConfigurationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.config.JoinWorldTask;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.server.players.NameAndId;

final class ClaimLoginSchedulingTest {
    static void run(GameTestHelper h) {
        MinecraftServer server = h.getLevel().getServer();
        // The first assertion needs this queue to be empty when the test begins, so no real logins
        // may be pending.
        TickWorkQueue queue = ((QueuedLogins) server).telreRen$logins();
        var channels = new ArrayList<EmbeddedChannel>();
        var listeners = new ArrayList<ServerConfigurationPacketListenerImpl>();
        var order = new ArrayList<Integer>();
        var perTick = new HashMap<Integer,Integer>();
        // The previous flag value is saved so that both the delayed check and the reflection
        // failure path can put it back.
        boolean old = TelreRenConfig.SMOOTH_PLAYER_JOINS.get();
        TelreRenConfig.SMOOTH_PLAYER_JOINS.set(true);
        try {
            h.assertTrue(queue.size() == 0, Component.literal("Isolated login queue starts empty"));
            for (int i = 0; i < 20; i++) {
                // The lambda in spawnPlayer needs an effectively final copy of the loop counter.
                int index = i;
                // The test connection skips outbound protocol setup.
                var connection = new Connection(PacketFlow.SERVERBOUND) {
                    @Override public void setupOutboundProtocol(ProtocolInfo<?> protocol) {}
                };
                // The EmbeddedChannel gives the connection a channel without a socket; it is kept
                // so its buffers can be released at the end.
                var channel = new EmbeddedChannel(connection);
                channels.add(channel);
                var profile = new GameProfile(UUID.randomUUID(), "QueueTest" + i);
                var listener = new ServerConfigurationPacketListenerImpl(server, connection, new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), false)) {
                    // Outgoing packets are discarded, so the listener never writes to the embedded
                    // channel.
                    @Override public void send(Packet<?> packet) {}
                };
                listeners.add(listener);
                // The private currentTask field is set to a JoinWorldTask, so the listener is at
                // the join step that a finish packet ends.
                var task = ServerConfigurationPacketListenerImpl.class.getDeclaredField("currentTask");
                task.setAccessible(true); task.set(listener, new JoinWorldTask());
                var preparation = ServerConfigurationPacketListenerImpl.class.getDeclaredField("prepareSpawnTask");
                preparation.setAccessible(true);
                // The spawn step is replaced so that it records the listener index in order and
                // the spawn count per server tick in perTick, and it returns null instead of
                // building a player.
                preparation.set(listener, new PrepareSpawnTask(server, new NameAndId(profile)) {
                    @Override public ServerPlayer spawnPlayer(Connection c, CommonListenerCookie cookie) {
                        // merge with Integer::sum stores 1 for the first spawn in a tick and adds
                        // 1 for each later spawn in that tick.
                        order.add(index); perTick.merge(server.getTickCount(), 1, Integer::sum); return null;
                    }
                });
                // A duplicate finish packet must not queue the login twice.
                listener.handleConfigurationFinished(ServerboundFinishConfigurationPacket.INSTANCE);
                listener.handleConfigurationFinished(ServerboundFinishConfigurationPacket.INSTANCE);
            }
            // Twenty queued entries with nothing spawned shows that finishing configuration only
            // queues the spawn, and that the second packet did not add an entry.
            h.assertTrue(queue.size() == 20 && order.isEmpty(), Component.literal("Finish packets queue exactly once before any player is spawned"));
            // Listener 7 is cancelled while still queued, so the queue must drop from 20 to 19 at
            // once, without waiting for a tick.
            listeners.get(7).onDisconnect(new DisconnectionDetails(Component.literal("Cancelled test login")));
            channels.get(7).finishAndReleaseAll();
            h.assertTrue(queue.size() == 19, Component.literal("Disconnect removes the pending login immediately"));
            // Thirty ticks is more than enough: at two per tick the 19 remaining logins need only
            // ten ticks.
            h.runAfterDelay(30L, () -> {
                try {
                    // The expected order is 0 to 19 without 7, which is 19 entries.
                    h.assertTrue(queue.size() == 0 && order.equals(IntStream.range(0, 20).filter(n -> n != 7).boxed().toList()), Component.literal("Every remaining login resumes once, in arrival order"));
                    h.assertTrue(perTick.values().stream().allMatch(n -> n <= 2), Component.literal("The real configuration handler finishes at most two logins per tick"));
                    // This task has no listener behind it and its packet sink ignores everything,
                    // so only its queue entry is observed.
                    var cancelled = new PrepareSpawnTask(server, new NameAndId(UUID.randomUUID(), "Cancelled"));
                    cancelled.start(packet -> {});
                    // tick returning false means the preparation is not finished while its read is
                    // still waiting in the queue.
                    h.assertTrue(queue.size() == 1 && !cancelled.tick(), Component.literal("Native preparation starts through the bounded queue"));
                    cancelled.close();
                    h.assertTrue(queue.size() == 0, Component.literal("Closing native preparation also removes its pending read"));
                    ReferenceSystemResults.succeed(h, "loginScheduling");
                } finally {
                    // This runs whether the assertions pass or throw, so the flag and the channels
                    // are restored either way.
                    TelreRenConfig.SMOOTH_PLAYER_JOINS.set(old); channels.forEach(EmbeddedChannel::finishAndReleaseAll);
                }
            });
        } catch (ReflectiveOperationException failure) {
            // Reflection fails before runAfterDelay is reached, so the delayed cleanup was never
            // scheduled and must be done here.
            TelreRenConfig.SMOOTH_PLAYER_JOINS.set(old); channels.forEach(EmbeddedChannel::finishAndReleaseAll);
            throw new IllegalStateException(failure);
        }
    }
}
