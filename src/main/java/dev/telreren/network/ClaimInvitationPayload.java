/*
 * Describes a claim invitation: a UUID token, the inviter's name, the area, the offered role and a
 * text of groups. The record is encoded in a fixed order, title strings first and the groups text
 * last with a 2048-character cap. The buffer constructor is private and reached only through
 * STREAM_CODEC, which ClaimInvitationUpdate uses to embed these details.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimRole;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimInvitationPayload(
        UUID token,
        String inviter,
        String area,
        ClaimRole role,
        String groups
) implements CustomPacketPayload {
    public static final Type<ClaimInvitationPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "group_invitation")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimInvitationPayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimInvitationPayload::write, ClaimInvitationPayload::new);

    /**
     * readEnum and writeEnum carry the role as its ordinal, so the ClaimRole order must agree on
     * both sides.
     */
    private ClaimInvitationPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readUUID(),
                buffer.readUtf(64),
                buffer.readUtf(128),
                buffer.readEnum(ClaimRole.class),
                buffer.readUtf(2048)
        );
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUUID(token);
        buffer.writeUtf(inviter, 64);
        buffer.writeUtf(area, 128);
        buffer.writeEnum(role);
        buffer.writeUtf(groups, 2048);
    }

    @Override
    public Type<ClaimInvitationPayload> type() {
        return TYPE;
    }
}
