/*
 * Checks that each claim network payload codec reads back an equal record from the bytes it wrote,
 * with nothing left over, and that the sharing codec refuses a player list longer than its page.
 * roundTrip encodes into a fresh buffer and decodes from that same buffer. A field that is skipped
 * or read in the wrong order then shows up either as an unequal record or as leftover bytes.
 */
package dev.telreren.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class ClaimPayloadCodecTest {
    /**
     * A fixed UUID, so the encoded and decoded records compare equal.
     */
    private static final UUID ID = UUID.fromString("12345678-9abc-def0-1234-56789abcdef0");

    private static <T> void roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        // The buffer gets null for its registry access, so these codecs are exercised without one.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        codec.encode(buffer, payload);
        assertEquals(payload, codec.decode(buffer));
        // Leftover bytes mean the decoder read less than the encoder wrote, which equality alone
        // would not reveal.
        assertEquals(0, buffer.readableBytes(), "decoder left bytes behind for " + payload);
    }

    @Test
    void everyPayloadDecodesToTheRecordItEncoded() {
        // Negative coordinates check that signed values survive the encoding.
        var chunks = List.of(new ClaimActionPayload.Chunk(-3, 7), new ClaimActionPayload.Chunk(4, -9));
        roundTrip(ClaimActionPayload.STREAM_CODEC, new ClaimActionPayload(ClaimActionPayload.Action.CLAIM,
                -100, 250, chunks, 2, "Ünïcode area name that is longer than forty-two chars", "minecraft:overworld", true));
        roundTrip(ClaimAreaActionPayload.STREAM_CODEC, new ClaimAreaActionPayload(5,
                ClaimAreaActionPayload.Action.RENAME, "minecraft:the_nether", 1, -1, "area-1", 3, "Home"));
        var style = new ClaimWelcomeStyle(new ClaimTextStyle(0x123456, "better_claim:lato"), ClaimTextStyle.DEFAULT);
        roundTrip(ClaimEntryTitlePayload.STREAM_CODEC, new ClaimEntryTitlePayload("Welcome", "to my base", style));
        var invitation = new ClaimInvitationPayload(ID, "Alex", "Farm", ClaimRole.MEMBER, "builders");
        roundTrip(ClaimInvitationPayload.STREAM_CODEC, invitation);
        // Show and Dismiss go through the same CODEC, so the codec must record which variant it
        // wrote.
        roundTrip(ClaimInvitationUpdate.CODEC, new ClaimInvitationUpdate.Show(invitation, 5_000));
        roundTrip(ClaimInvitationUpdate.CODEC, new ClaimInvitationUpdate.Dismiss(ID));
        roundTrip(ClaimMapIdentityPayload.STREAM_CODEC, new ClaimMapIdentityPayload(ID));
        // A payload with no fields must still decode to an equal record and consume nothing.
        roundTrip(ClaimOpenMapPayload.STREAM_CODEC, new ClaimOpenMapPayload());
        roundTrip(ClaimPolicyActionPayload.STREAM_CODEC, new ClaimPolicyActionPayload(9,
                ClaimPolicyActionPayload.Action.values()[0], "minecraft:overworld", 2, 3, "a", "Steve", "build", "true"));
        roundTrip(ClaimRentActionPayload.STREAM_CODEC, new ClaimRentActionPayload(4, 64, ClaimRentType.values()[1]));
        roundTrip(ClaimReservationPayload.STREAM_CODEC, new ClaimReservationPayload("minecraft:overworld", 30, 0, 1, 2,
                List.of(new ClaimReservationPayload.Cell(1, 2, "Alex", 25), new ClaimReservationPayload.Cell(3, 4, "Sam", 5, true))));
        roundTrip(ClaimResultPayload.STREAM_CODEC, new ClaimResultPayload(12, "claimed"));
        roundTrip(ClaimSharingPayload.CODEC, new ClaimSharingPayload(1, ClaimSharingPayload.Action.SAVE,
                "minecraft:overworld", 0, 0, "area", List.of(ID), "", 0, ClaimRole.MANAGER, List.of("g1"),
                ClaimRole.VISITOR, List.of(), null));
        roundTrip(ClaimSharingPayload.Snapshot.CODEC, new ClaimSharingPayload.Snapshot(1, "ok", true, 0, 1,
                List.of(new ClaimSharingPayload.Group("g1", "Builders")), List.of(new ClaimSharingPayload.Player(
                        ID, "Alex", ClaimRole.MEMBER, List.of("g1"), false, ID, ClaimRole.MANAGER, List.of()))));
        roundTrip(ClaimWelcomeActionPayload.STREAM_CODEC, new ClaimWelcomeActionPayload(3, "minecraft:overworld",
                5, 6, "area", true, "Hello", ClaimTextStyle.DEFAULT));
        roundTrip(ClaimAddonCatalogPayload.STREAM_CODEC, new ClaimAddonCatalogPayload(List.of(ClaimAddonSetting.rule(
                Identifier.fromNamespaceAndPath("addon", "revival"), ClaimAddonSetting.Category.ADDONS,
                ClaimAddonSetting.Text.englishGerman("Revival", "Wiederbelebung"),
                ClaimAddonSetting.Text.english("Allow revival."), true))));
    }

    @Test
    void sharingListsOverTheirLimitAreRefused() {
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        // One player more than PAGE, the most a list may hold.
        var players = java.util.Collections.nCopies(ClaimSharingPayload.PAGE + 1, ID);
        ClaimSharingPayload.CODEC.encode(buffer, new ClaimSharingPayload(1, ClaimSharingPayload.Action.SAVE,
                "d", 0, 0, "a", players, "", 0, ClaimRole.MEMBER, List.of(), ClaimRole.VISITOR, List.of(), null));
        // Only decoding enforces the limit: the encode above succeeds, while the decode throws.
        assertThrows(IllegalArgumentException.class, () -> ClaimSharingPayload.CODEC.decode(buffer));
    }
}
