// Stand-in for Fabric API's ServerPlayNetworking: global receivers, and payloads sent through their registered codec.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True when the player's client said it receives this payload type (a vanilla client receives none). */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection != null && player.connection.clientChannels.contains(type.id());
    }

    /** Encodes and decodes the payload through its clientbound codec and hands the copy to the player's connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player.connection == null) throw new IllegalStateException("The player has no connection");
        CustomPacketPayload copy = PayloadTypeRegistry.clientboundPlay().transfer(payload, player.registryAccess());
        player.connection.send(new ClientboundCustomPayloadPacket(copy));
    }

    /** Runs the receiver registered for the (already decoded) payload's type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context(player));
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(ServerPlayer player) {}
}
