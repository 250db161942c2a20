/*
 * Exercises the player chunk sender with SMOOTH_PLAYER_JOINS enabled, using a mock player whose
 * game listener records packets instead of sending them. On the first tick the player's chunk is
 * ready, repeated send calls must emit nothing and keep it pending. Dropping it must remove it
 * silently, and it is then re-marked. On a later tick one send must emit a complete batch, and a
 * second batch must wait for a client acknowledgement. With the setting off, a fresh listener must
 * send at once. The config value is restored after every tick body.
 */
package dev.telreren.gametest;

import dev.telreren.TelreRenConfig;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchFinishedPacket;
import net.minecraft.network.protocol.game.ClientboundChunkBatchStartPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.connection.ConnectionType;

import org.slf4j.LoggerFactory;

final class ClaimInitialChunkSendTest {
    /**
     * Captures outgoing packets in sent; its Connection is bound to an EmbeddedChannel, so no
     * socket is involved, and close releases that channel.
     */
    private static final class Recording extends ServerGamePacketListenerImpl {
        final List<Packet<?>> sent = new ArrayList<>();

        Recording(ServerPlayer player) {
            super(player.level().getServer(), channel(), player, new CommonListenerCookie(
                    player.getGameProfile(), 0, ClientInformation.createDefault(), false, ConnectionType.NEOFORGE));
        }

        private static Connection channel() {
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            // Creating the EmbeddedChannel with the connection as its handler gives the connection
            // a channel, which close later reaches through getConnection().channel().
            new EmbeddedChannel(connection);
            return connection;
        }

        /**
         * Both send overloads end in the same list, so listener-bearing sends are recorded too.
         */
        @Override public void send(Packet<?> packet) { sent.add(packet); }
        public void send(Packet<?> packet, ChannelFutureListener listener) { send(packet); }
        void close() { ((EmbeddedChannel) getConnection().channel()).finishAndReleaseAll(); }
    }

    static void run(GameTestHelper h) {
        ServerPlayer player = h.makeMockServerPlayer(GameType.SURVIVAL);
        BlockPos pos = h.absolutePos(BlockPos.ZERO);
        player.setPos(pos.getX(), pos.getY() + 2, pos.getZ());
        Recording connection = new Recording(player);
        PlayerChunkSender sender = connection.chunkSender;
        // Single-element arrays let the tick lambda keep state: phase 0 is the first ready tick, 1
        // verifies the later tick, and 2 means finished.
        int[] phase = {0};
        int[] firstTick = {0};
        h.onEachTick(() -> {
            if (phase[0] == 2) return;
            // Null until the player's chunk can be sent, so the test waits tick by tick without
            // advancing.
            LevelChunk chunk = h.getLevel().getChunkSource().chunkMap
                    .getChunkToSend(player.chunkPosition().pack());
            if (chunk == null) return;
            // Saved so the finally block restores the setting whatever the outcome.
            boolean previous = TelreRenConfig.SMOOTH_PLAYER_JOINS.get();
            try {
                TelreRenConfig.SMOOTH_PLAYER_JOINS.set(true);
                long key = chunk.getPos().pack();
                if (phase[0] == 0) {
                    sender.markChunkPendingToSend(chunk);
                    sender.sendNextChunks(player);
                    // A second call on the same tick checks that repeated calls also defer.
                    sender.sendNextChunks(player);
                    check(h, connection.sent.isEmpty() && sender.isPending(key),
                            "Repeated initial-tick calls send nothing and retain the terrain");
                    sender.dropChunk(player, chunk.getPos());
                    check(h, !sender.isPending(key) && connection.sent.isEmpty(),
                            "Chunk dropped while deferred is removed without a stray packet");
                    sender.markChunkPendingToSend(chunk);
                    // Recorded so phase 1 can assert that it runs on a different server tick.
                    firstTick[0] = h.getLevel().getServer().getTickCount();
                    phase[0] = 1;
                    return;
                }
                check(h, h.getLevel().getServer().getTickCount() != firstTick[0],
                        "Test progressed to the next native tick");
                sender.sendNextChunks(player);
                checkBatch(h, connection);
                check(h, !sender.isPending(key), "Next tick sends all pending terrain");

                connection.sent.clear();
                sender.markChunkPendingToSend(chunk);
                // Right after the first batch, with no acknowledgement yet, the re-marked chunk
                // must stay pending and nothing may be sent.
                sender.sendNextChunks(player);
                check(h, connection.sent.isEmpty() && sender.isPending(key),
                        "Native unacknowledged batch limit is preserved");
                // Acknowledges the outstanding batch, reporting 9 chunks per tick wanted, after
                // which the same chunk must go out.
                sender.onChunkBatchReceivedByClient(9.0F);
                sender.sendNextChunks(player);
                checkBatch(h, connection);
                check(h, !sender.isPending(key), "Acknowledgement releases the next full batch");

                TelreRenConfig.SMOOTH_PLAYER_JOINS.set(false);
                // A fresh listener is used so its sender has no outstanding batch from the checks
                // above.
                Recording immediate = new Recording(player);
                try {
                    immediate.chunkSender.markChunkPendingToSend(chunk);
                    immediate.chunkSender.sendNextChunks(player);
                    checkBatch(h, immediate);
                    check(h, !immediate.chunkSender.isPending(key), "Opt-out sends terrain immediately");
                } finally {
                    immediate.close();
                }
                phase[0] = 2;
                connection.close();
                h.succeed();
                LoggerFactory.getLogger(ClaimInitialChunkSendTest.class).info(
                        "BETTER_CLAIM_INITIAL_CHUNKS_PASSED: exactly one tick, pending/drop, complete native batch/light data, ACK backpressure and opt-out");
            } catch (Throwable failure) {
                // Marks the test finished and releases the channel before rethrowing, so later
                // ticks do nothing.
                phase[0] = 2;
                connection.close();
                throw failure;
            } finally {
                TelreRenConfig.SMOOTH_PLAYER_JOINS.set(previous);
            }
        });
    }

    /**
     * Flattens bundles, then requires a batch start first and a chunk-with-light packet second.
     * There must be exactly one chunk packet, and the last packet must be a batch finish with size
     * 1; other packets may sit between them. For example, Start, Chunk, Finished passes. The
     * message lists the unflattened class names.
     */
    private static void checkBatch(GameTestHelper h, Recording connection) {
        ArrayList<Packet<?>> packets = new ArrayList<>();
        for (Packet<?> packet : connection.sent) {
            if (packet instanceof ClientboundBundlePacket bundle) bundle.subPackets().forEach(packets::add);
            else packets.add(packet);
        }
        check(h, packets.size() >= 3
                && packets.getFirst() instanceof ClientboundChunkBatchStartPacket
                && packets.get(1) instanceof ClientboundLevelChunkWithLightPacket
                && packets.stream().filter(ClientboundLevelChunkWithLightPacket.class::isInstance).count() == 1
                && packets.getLast() instanceof ClientboundChunkBatchFinishedPacket end
                && end.batchSize() == 1,
                "Native batch start, complete chunk/light payload and matching batch count: " + connection.sent.stream()
                        .map(sentPacket -> sentPacket.getClass().getSimpleName()).toList());
    }

    private static void check(GameTestHelper h, boolean value, String message) {
        h.assertTrue(value, Component.literal(message));
    }
}
