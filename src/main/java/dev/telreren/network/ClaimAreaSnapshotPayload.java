/*
 * Sends one page of claim areas to the client. Each area carries its dimension, id, chunk count,
 * edit and ownership flags, the shown claim's details and a welcome style. The compact constructor
 * stores an unmodifiable copy of the list. Decoding rejects more than PAGE_SIZE entries or an
 * unknown role ordinal. write flattens each area's ShownClaim into primitive fields, and readAreas
 * rebuilds it in the same order.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimWelcomeStyle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/// One bounded page of claim areas.
public record ClaimAreaSnapshotPayload(
        int requestId,
        int page,
        int total,
        String status,
        List<Area> areas
) implements CustomPacketPayload {
    /// Largest number of areas sent in one page.
    public static final int PAGE_SIZE = 6;

    /// A listed area together with its entry-title style.
    public record Area(
            String dimension,
            String id,
            int chunks,
            boolean editable,
            boolean owner,
            ClaimSnapshotPayload.ShownClaim claim,
            ClaimWelcomeStyle welcomeStyle
    ) {
        /**
         * Areas built without a style get ClaimWelcomeStyle.DEFAULT.
         */
        public Area(
                String dimension,
                String id,
                int chunks,
                boolean editable,
                boolean owner,
                ClaimSnapshotPayload.ShownClaim claim
        ) {
            this(dimension, id, chunks, editable, owner, claim, ClaimWelcomeStyle.DEFAULT);
        }
    }

    /**
     * Copying makes the stored list unmodifiable, including the ArrayList that readAreas returns.
     */
    public ClaimAreaSnapshotPayload {
        areas = List.copyOf(areas);
    }

    public static final Type<ClaimAreaSnapshotPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("better_claim", "areas")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimAreaSnapshotPayload>
            STREAM_CODEC =
            CustomPacketPayload.codec(ClaimAreaSnapshotPayload::write, ClaimAreaSnapshotPayload::new);

    public ClaimAreaSnapshotPayload(RegistryFriendlyByteBuf buffer) {
        this(
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readUtf(64),
                readAreas(buffer)
        );
    }

    /**
     * A count above PAGE_SIZE is refused before allocation. For example, 7 throws, while 0 yields
     * an empty page.
     */
    private static List<Area> readAreas(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > PAGE_SIZE) {
            throw new IllegalArgumentException("Too many areas");
        }

        ArrayList<Area> areas = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String dimension = buffer.readUtf(128);
            String id = buffer.readUtf(36);
            int chunks = buffer.readVarInt();
            boolean editable = buffer.readBoolean();
            boolean owner = buffer.readBoolean();
            // The flattened ShownClaim fields follow here in write's order: x, z, ownerId,
            // ownerName, name, role, then the remaining fields inline below.
            int x = buffer.readVarInt();
            int z = buffer.readVarInt();
            String ownerId = buffer.readUtf(36);
            String ownerName = buffer.readUtf(32);
            String name = buffer.readUtf(32);
            int role = buffer.readVarInt();
            // The role is sent as a ClaimRole ordinal, so an index outside the enum must fail here
            // instead of at values()[role].
            if (role < 0 || role >= ClaimRole.values().length) {
                throw new IllegalArgumentException("Invalid area role");
            }
            // These reads run in argument order: visitor rights, member rights, title flag, title
            // (64), subtitle (96) and force-loaded, matching write.
            var claim = new ClaimSnapshotPayload.ShownClaim(
                    x,
                    z,
                    ownerId,
                    ownerName,
                    name,
                    ClaimRole.values()[role],
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readUtf(64),
                    buffer.readUtf(96),
                    buffer.readBoolean()
            );
            // ClaimWelcomeStyle.read consumes the style bytes last, matching
            // area.welcomeStyle.write at the end of each entry in write.
            areas.add(new Area(
                    dimension,
                    id,
                    chunks,
                    editable,
                    owner,
                    claim,
                    ClaimWelcomeStyle.read(buffer)
            ));
        }
        return areas;
    }

    /**
     * Nothing here limits areas to PAGE_SIZE. A larger list would encode but fail in readAreas on
     * the receiving side.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(requestId);
        buffer.writeVarInt(page);
        buffer.writeVarInt(total);
        buffer.writeUtf(status, 64);
        buffer.writeVarInt(areas.size());
        for (var area : areas) {
            buffer.writeUtf(area.dimension, 128);
            buffer.writeUtf(area.id, 36);
            buffer.writeVarInt(area.chunks);
            buffer.writeBoolean(area.editable);
            buffer.writeBoolean(area.owner);
            var claim = area.claim;
            buffer.writeVarInt(claim.x());
            buffer.writeVarInt(claim.z());
            buffer.writeUtf(claim.ownerId(), 36);
            buffer.writeUtf(claim.ownerName(), 32);
            buffer.writeUtf(claim.name(), 32);
            buffer.writeVarInt(claim.role().ordinal());
            buffer.writeVarInt(claim.visitorRights());
            buffer.writeVarInt(claim.memberRights());
            buffer.writeBoolean(claim.entryTitleEnabled());
            buffer.writeUtf(claim.entryTitle(), 64);
            buffer.writeUtf(claim.entrySubtitle(), 96);
            buffer.writeBoolean(claim.forceLoaded());
            area.welcomeStyle.write(buffer);
        }
    }

    @Override
    public Type<ClaimAreaSnapshotPayload> type() {
        return TYPE;
    }
}
