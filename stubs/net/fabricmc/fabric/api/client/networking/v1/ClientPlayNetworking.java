// Stand-in for Fabric API's ClientPlayNetworking: payload receivers of the client and sending over the client's connection.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The payload types this client receives (what it announces to the server). */
    public static Set<Identifier> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    /** True when connected and the server takes payloads of this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection != null && connection.link().canSend(type.id());
    }

    /** Encodes and decodes the payload through its serverbound codec and hands the copy to the connection. */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client.getConnection();
        if (connection == null) throw new IllegalStateException("Cannot send packets when not in game!");
        connection.link().send(PayloadTypeRegistry.serverboundPlay().transfer(payload, client.player.registryAccess()));
    }

    /** Stand-in entry for payloads arriving from the server: runs the receiver of the payload's type, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, Minecraft::getInstance);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
