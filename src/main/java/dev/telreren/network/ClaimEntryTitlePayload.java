/*
 * Sends an entry title to the client: a title of up to 64 characters, a subtitle of up to 96, and
 * a ClaimWelcomeStyle. write and the buffer constructor use the same order, with the style encoded
 * last by its own read/write pair.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimWelcomeStyle;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// Delivers the entry title text together with its style.
public record ClaimEntryTitlePayload(
        String title,
        String subtitle,
        ClaimWelcomeStyle style
) implements CustomPacketPayload {
    public static final Type<ClaimEntryTitlePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "entry_title")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimEntryTitlePayload> STREAM_CODEC =
            CustomPacketPayload.codec(ClaimEntryTitlePayload::write, ClaimEntryTitlePayload::new);

    /**
     * The string caps mirror write. A longer string fails to decode, and the style must follow
     * directly after the subtitle.
     */
    public ClaimEntryTitlePayload(RegistryFriendlyByteBuf buffer) {
        this(buffer.readUtf(64), buffer.readUtf(96), ClaimWelcomeStyle.read(buffer));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeUtf(title, 64);
        buffer.writeUtf(subtitle, 96);
        style.write(buffer);
    }

    @Override
    public Type<ClaimEntryTitlePayload> type() {
        return TYPE;
    }
}
