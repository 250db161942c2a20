/*
 * Carries a player's chunk-loader state and the loader settings as a custom packet. The write
 * method encodes it and the buffer constructor decodes it, reading the fields in the same order.
 * The current method builds it from live config values.
 */
package dev.telreren.network;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimPayment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ChunkLoaderStatePayload(boolean enabled, int owned, int limit, ClaimPayment claimPayment,
        ClaimPayment loaderPayment, int serverLimit, boolean serverEnabled)
        implements CustomPacketPayload {
    public static final Type<ChunkLoaderStatePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "loader_state"));
    /**
     * Encoding goes through the private write method and decoding through the buffer constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ChunkLoaderStatePayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buf) -> payload.write(buf), ChunkLoaderStatePayload::new);

    /**
     * Fills the other fields with fixed defaults: a zero-XP claim payment, serverLimit 0 and
     * server loading on. For example, (true, 2, 5, 30) gives xpCost() of 30.
     */
    public ChunkLoaderStatePayload(boolean enabled, int owned, int limit, int xpCost) {
        this(enabled, owned, limit, ClaimPayment.xp(0), ClaimPayment.xp(xpCost), 0, true);
    }
    public ChunkLoaderStatePayload(RegistryFriendlyByteBuf buf) {
        // Reads in exactly the order write emits. Reordering either side misreads every later
        // field.
        this(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), ClaimPayment.read(buf),
                ClaimPayment.read(buf), buf.readVarInt(), buf.readBoolean());
    }

    /**
     * Server claims use serverEnabled. Any other claim uses the per-player enabled flag.
     */
    public boolean enabledFor(boolean serverClaim) {
        return serverClaim ? serverEnabled : enabled;
    }

    public int xpCost() {
        // Takes the XP from loaderPayment only; claimPayment is ignored.
        return loaderPayment.xp();
    }

    public static ChunkLoaderStatePayload current(int owned) {
        return new ChunkLoaderStatePayload(TelreRenConfig.CHUNK_LOADING.get(), owned,
                TelreRenConfig.MAX_LOADERS.get(), ClaimPayment.claims(), ClaimPayment.loaders(),
                TelreRenConfig.MAX_SERVER_LOADERS.get(), TelreRenConfig.SERVER_CHUNK_LOADING.get());
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
        buf.writeVarInt(owned);
        buf.writeVarInt(limit);
        claimPayment.write(buf);
        loaderPayment.write(buf);
        buf.writeVarInt(serverLimit);
        buf.writeBoolean(serverEnabled);
    }

    @Override
    public Type<ChunkLoaderStatePayload> type() {
        return TYPE;
    }
}
