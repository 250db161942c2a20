/*
 * Tells the client to open the claim map. The payload has no fields, so nothing is written besides
 * the packet type.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimOpenMapPayload() implements CustomPacketPayload {
    public static final Type<ClaimOpenMapPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "open_map")
    );

    /**
     * The unit codec writes no bytes and decodes to this same shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimOpenMapPayload> STREAM_CODEC =
            StreamCodec.unit(new ClaimOpenMapPayload());

    @Override
    public Type<ClaimOpenMapPayload> type() {
        return TYPE;
    }
}
