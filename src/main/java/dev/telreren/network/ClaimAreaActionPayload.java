/*
 * Carries a request about claim areas from the client, tagged with a requestId so the answer can
 * be matched to it. The request names a dimension, a position, an area id, an option and a text
 * value. write and the buffer constructor use one fixed field order. An action ordinal outside the
 * enum is rejected while decoding.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimAreaActionPayload(
        int requestId,
        Action action,
        String dimension,
        int x,
        int z,
        String areaId,
        int option,
        String value
) implements CustomPacketPayload {
    /**
     * Sent as its ordinal, so the order of constants is part of the wire format.
     */
    public enum Action {
        LIST,
        GET,
        RENAME,
        SET_RIGHT,
        TRUST_MEMBER,
        TRUST_MANAGER,
        UNTRUST,
        SET_ENTRY_TITLE,
        SET_ENTRY_SUBTITLE,
        TOGGLE_ENTRY_TITLE,
        LIST_SERVER
    }

    public static final Type<ClaimAreaActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "area_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAreaActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimAreaActionPayload::write, ClaimAreaActionPayload::new);

    /**
     * The read order mirrors write. The caps are 128 characters for dimension, 36 for areaId and
     * 96 for value, and a longer string fails decoding.
     */
    public ClaimAreaActionPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                readAction(buffer.readVarInt()),
                buffer.readUtf(128),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(36),
                buffer.readVarInt(),
                buffer.readUtf(96)
        );
    }

    /**
     * Bounds-checks the ordinal so malformed input throws IllegalArgumentException rather than
     * indexing past values().
     */
    private static Action readAction(int ordinal) {
        if (ordinal < 0 || ordinal >= Action.values().length) {
            throw new IllegalArgumentException("Invalid area action");
        }

        return Action.values()[ordinal];
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(requestId);
        buffer.writeVarInt(action.ordinal());
        buffer.writeUtf(dimension, 128);
        buffer.writeVarInt(x);
        buffer.writeVarInt(z);
        buffer.writeUtf(areaId, 36);
        buffer.writeVarInt(option);
        buffer.writeUtf(value, 96);
    }

    @Override
    public Type<ClaimAreaActionPayload> type() {
        return TYPE;
    }
}
