/*
 * Carries one claim-map action from the client: the action, a center chunk, up to 64 target
 * chunks, a numeric option, a text value, a dimension and a server-claims flag. The shorter
 * constructors fill the trailing fields with 0, "", "" and false. forServer and inDimension return
 * copies with just that one field replaced. The buffer constructor reads the fields in the order
 * write emits them, and rejects a bad action ordinal or chunk count before the record is built.
 */
package dev.telreren.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimActionPayload(
        ClaimActionPayload.Action action,
        int centerX,
        int centerZ,
        List<ClaimActionPayload.Chunk> chunks,
        int option,
        String value,
        String dimension,
        boolean serverClaims
) implements CustomPacketPayload {
    /**
     * Each action travels as its ordinal. Reordering or inserting constants changes which action a
     * peer decodes, while appending a new one keeps existing values stable.
     */
    public enum Action {
        REQUEST,
        CLAIM,
        UNCLAIM,
        SET_RIGHT,
        RENAME,
        TRUST_MEMBER,
        TRUST_MANAGER,
        UNTRUST,
        PREVIEW_CLAIM,
        PREVIEW_UNCLAIM,
        SET_ENTRY_TITLE,
        SET_ENTRY_SUBTITLE,
        TOGGLE_ENTRY_TITLE,
        LOAD,
        UNLOAD,
        PREVIEW_LOAD,
        PREVIEW_UNLOAD,
        CANCEL_RESERVATION;

        /**
         * The three predicates overlap. For example, LOAD is both loading and batch, and
         * PREVIEW_UNLOAD is both loading and preview. SET_RIGHT, RENAME, the trust actions, the
         * entry-title actions, REQUEST and CANCEL_RESERVATION match none of them.
         */
        public boolean loading() {
            return this == LOAD || this == UNLOAD || this == PREVIEW_LOAD || this == PREVIEW_UNLOAD;
        }

        public boolean preview() {
            return this == PREVIEW_CLAIM
                    || this == PREVIEW_UNCLAIM
                    || this == PREVIEW_LOAD
                    || this == PREVIEW_UNLOAD;
        }

        public boolean batch() {
            return this == CLAIM || this == UNCLAIM || this == LOAD || this == UNLOAD;
        }
    }

    public record Chunk(int x, int z) {
    }

    public static final Type<ClaimActionPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimActionPayload::write, ClaimActionPayload::new);

    public ClaimActionPayload(
            Action action,
            int centerX,
            int centerZ,
            List<Chunk> chunks
    ) {
        this(action, centerX, centerZ, chunks, 0, "");
    }

    public ClaimActionPayload(
            Action action,
            int centerX,
            int centerZ,
            List<Chunk> chunks,
            int option
    ) {
        this(action, centerX, centerZ, chunks, option, "");
    }

    public ClaimActionPayload(
            Action action,
            int centerX,
            int centerZ,
            List<Chunk> chunks,
            int option,
            String value
    ) {
        // The chunk list is copied into an unmodifiable list here. Payloads built through this
        // constructor and the two shorter ones that delegate to it therefore do not follow later
        // changes to the caller's list.
        this(action, centerX, centerZ, List.copyOf(chunks), option, value, "", false);
    }

    public ClaimActionPayload(
            Action action,
            int centerX,
            int centerZ,
            List<Chunk> chunks,
            int option,
            String value,
            String dimension
    ) {
        this(action, centerX, centerZ, chunks, option, value, dimension, false);
    }

    /**
     * The read order must match write field for field. The string caps of 96 and 128 characters
     * mirror the limits write passes, so a longer string fails to decode.
     */
    public ClaimActionPayload(RegistryFriendlyByteBuf buffer) {
        this(
                readAction(buffer.readVarInt()),
                buffer.readVarInt(),
                buffer.readVarInt(),
                readChunks(buffer),
                buffer.readVarInt(),
                buffer.readUtf(96),
                buffer.readUtf(128),
                buffer.readBoolean()
        );
    }

    public ClaimActionPayload forServer(boolean serverClaims) {
        return new ClaimActionPayload(action, centerX, centerZ, chunks, option, value, dimension, serverClaims);
    }

    public ClaimActionPayload inDimension(String dimension) {
        return new ClaimActionPayload(action, centerX, centerZ, chunks, option, value, dimension, serverClaims);
    }

    private static Action readAction(int ordinal) {
        // Rejecting a negative or too-large ordinal turns a malformed packet into an
        // IllegalArgumentException instead of an ArrayIndexOutOfBoundsException.
        if (ordinal < 0 || ordinal >= Action.values().length) {
            throw new IllegalArgumentException("Invalid claim action");
        }

        return Action.values()[ordinal];
    }

    private static List<Chunk> readChunks(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        // The count is checked before the ArrayList is sized, so a packet declaring a huge or
        // negative count fails early. For example, 65 throws, while 0 yields an empty list.
        if (
                count < 0
                        || count > 64
        ) {
            throw new IllegalArgumentException("Too many claim chunks");
        }

        List<Chunk> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add(new Chunk(buffer.readVarInt(), buffer.readVarInt()));
        }
        return List.copyOf(result);
    }

    /**
     * The chunk count is written before the pairs, and each chunk is written as x then z, which is
     * what readChunks expects.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(action.ordinal());
        buffer.writeVarInt(centerX);
        buffer.writeVarInt(centerZ);
        buffer.writeVarInt(chunks.size());
        for (Chunk chunk : chunks) {
            buffer.writeVarInt(chunk.x());
            buffer.writeVarInt(chunk.z());
        }
        buffer.writeVarInt(option);
        buffer.writeUtf(value, 96);
        buffer.writeUtf(dimension, 128);
        buffer.writeBoolean(serverClaims);
    }

    @Override
    public Type<ClaimActionPayload> type() {
        return TYPE;
    }
}
