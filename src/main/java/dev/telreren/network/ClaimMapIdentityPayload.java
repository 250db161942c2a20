/*
 * Sends one world UUID as a custom payload under the map_identity identifier. The codec writes it
 * with writeUUID, and the private buffer constructor reads it back with readUUID. Both sides
 * therefore depend on the UUID being the only field, kept in this exact order.
 */
package dev.telreren.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimMapIdentityPayload(UUID worldId) implements CustomPacketPayload {
    public static final Type<ClaimMapIdentityPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "map_identity")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimMapIdentityPayload> STREAM_CODEC =
            CustomPacketPayload.codec(
                    ClaimMapIdentityPayload::write,
                    ClaimMapIdentityPayload::new
            );

    private ClaimMapIdentityPayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUUID());
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(worldId);
    }

    @Override
    public Type<ClaimMapIdentityPayload> type() {
        return TYPE;
    }
}
