/*
 * Updates the client's pending invitation as one of two cases sharing a single packet type. Show
 * carries the invitation details and the remaining lifetime. Dismiss carries only the token to
 * remove. The first varint tells them apart: zero means Dismiss, and anything else is Show's
 * remaining milliseconds.
 */
package dev.telreren.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public sealed interface ClaimInvitationUpdate extends CustomPacketPayload {
    Type<ClaimInvitationUpdate> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "invitation_update")
    );
    StreamCodec<RegistryFriendlyByteBuf, ClaimInvitationUpdate> CODEC =
            CustomPacketPayload.codec(ClaimInvitationUpdate::write, ClaimInvitationUpdate::read);

    /**
     * Six hundred thousand milliseconds is ten minutes, the upper bound Show accepts.
     */
    int LIFETIME_MILLIS = 600_000;

    record Show(ClaimInvitationPayload details, int remainingMillis)
            implements ClaimInvitationUpdate {
        /**
         * Requiring at least 1 keeps 0 free as the Dismiss marker in the wire format. A decoded
         * negative or oversized value throws here.
         */
        public Show {
            if (remainingMillis < 1 || remainingMillis > LIFETIME_MILLIS) {
                throw new IllegalArgumentException("Invalid invitation lifetime");
            }
        }
    }

    record Dismiss(UUID token) implements ClaimInvitationUpdate {
    }

    /**
     * For example, a leading 0 reads a bare UUID as Dismiss, while 30000 decodes full details into
     * a Show with thirty seconds left.
     */
    private static ClaimInvitationUpdate read(RegistryFriendlyByteBuf buffer) {
        int remaining = buffer.readVarInt();
        return remaining == 0
                ? new Dismiss(buffer.readUUID())
                : new Show(ClaimInvitationPayload.STREAM_CODEC.decode(buffer), remaining);
    }

    /**
     * Dismiss is the only other permitted subtype of the sealed interface, so the cast in the else
     * branch always succeeds.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        if (this instanceof Show show) {
            buffer.writeVarInt(show.remainingMillis());
            ClaimInvitationPayload.STREAM_CODEC.encode(buffer, show.details());
        } else {
            buffer.writeVarInt(0);
            buffer.writeUUID(((Dismiss) this).token());
        }
    }

    @Override
    default Type<ClaimInvitationUpdate> type() {
        return TYPE;
    }
}
