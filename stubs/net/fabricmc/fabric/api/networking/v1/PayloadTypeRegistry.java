// Stand-in for Fabric API's PayloadTypeRegistry: keeps each payload type's codec and size limit; transfer() is the wire.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends RegistryFriendlyByteBuf> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>(1024 * 1024);
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>(32767);

    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, int maxSize) {}

    private final Map<Identifier, Entry> entries = new HashMap<>();
    private final int defaultMax;

    private PayloadTypeRegistry(int defaultMax) { this.defaultMax = defaultMax; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() { return CLIENTBOUND; }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() { return SERVERBOUND; }

    /**
     * Returns nothing here; Fabric's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        registerLarge(type, codec, defaultMax);
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec, int maxSize) {
        if (entries.containsKey(type.id())) throw new IllegalArgumentException("Payload type already registered: " + type.id());
        entries.put(type.id(), new Entry((StreamCodec<? super RegistryFriendlyByteBuf, ?>) codec, maxSize));
    }

    /** Encodes the payload with its registered codec, checks the size limit and decodes a fresh copy, as the wire would. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload, RegistryAccess access) {
        Entry entry = entries.get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Payload type not registered: " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        try {
            ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).encode(buf, payload);
            // Exceeding the limit throws here; Fabric splits a payload registered through
            // registerLarge into several packets, up to maxSize.
            if (buf.readableBytes() > entry.maxSize())
                throw new EncoderException("Payload " + payload.type().id() + " is " + buf.readableBytes() + " bytes, max " + entry.maxSize());
            T copy = ((StreamCodec<RegistryFriendlyByteBuf, T>) entry.codec()).decode(buf);
            if (buf.readableBytes() > 0)
                throw new DecoderException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return copy;
        } finally {
            buf.release();
        }
    }
}
