/*
 * Carries the current claim and chunk-loader settings as one network payload, together with the
 * open and accepted flags. write and the buffer constructor walk the same fixed field order, and
 * STREAM_CODEC joins them. Unlike AdminActionPayload, both rent configs are always encoded with no
 * presence flag, so the shorter constructors fill in ClaimRentConfig.DEFAULT rather than null.
 * current() builds a snapshot from the config values as they stand when it is called.
 */
package dev.telreren.network;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentType;
import dev.telreren.claim.ClaimSafetySettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment, int radius,
        boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
        int loaderLimit, ClaimPayment loaderPayment, int serverLoaderLimit, boolean serverChunkLoading,
        ClaimSafetySettings safety, ClaimRentConfig rent,
        ClaimRentConfig loaderRent)
        implements CustomPacketPayload {
    public static final Type<AdminSnapshotPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "admin_snapshot_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminSnapshotPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buf) -> payload.write(buf), AdminSnapshotPayload::new);

    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment, int radius,
            boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
            int loaderLimit, ClaimPayment loaderPayment, int serverLoaderLimit,
            boolean serverChunkLoading, ClaimSafetySettings safety, ClaimRentConfig rent) {
        // loaderRent becomes ClaimRentConfig.DEFAULT, which keeps write free of nulls.
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading, safety, rent,
                ClaimRentConfig.DEFAULT);
    }
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment, int radius,
            boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
            int loaderLimit, ClaimPayment loaderPayment, int serverLoaderLimit,
            boolean serverChunkLoading, ClaimSafetySettings safety) {
        // A missing rent also becomes DEFAULT, and the previous constructor then fills loaderRent
        // the same way.
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading, safety, ClaimRentConfig.DEFAULT);
    }
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment, int radius,
            boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
            int loaderLimit, ClaimPayment loaderPayment, int serverLoaderLimit, boolean serverChunkLoading) {
        // Safety defaults to ClaimSafetySettings.DEFAULT.
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading, ClaimSafetySettings.DEFAULT);
    }
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, ClaimPayment claimPayment, int radius,
            boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
            int loaderLimit, ClaimPayment loaderPayment, int serverLoaderLimit) {
        // serverChunkLoading defaults to true.
        this(open, accepted, limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, true);
    }
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, int xpCost, int radius,
            boolean adjacent, boolean explosions, boolean operatorBypass) {
        // Example: (true, false, 10, 5, 16, true, false, false) adds chunkLoading true,
        // loaderLimit 4 and loaderCost 100. The chain then gives XP payments of 5 and 100 with
        // serverLoaderLimit 0, and continues on to default safety and DEFAULT rents.
        this(open, accepted, limit, xpCost, radius, adjacent, explosions, operatorBypass, true, 4, 100);
    }
    public AdminSnapshotPayload(boolean open, boolean accepted, int limit, int xpCost, int radius,
            boolean adjacent, boolean explosions, boolean operatorBypass, boolean chunkLoading,
            int loaderLimit, int loaderCost) {
        // Integer costs are wrapped with ClaimPayment.xp, and serverLoaderLimit is set to 0.
        this(open, accepted, limit, ClaimPayment.xp(xpCost), radius, adjacent, explosions,
                operatorBypass, chunkLoading, loaderLimit, ClaimPayment.xp(loaderCost), 0);
    }
    public AdminSnapshotPayload(RegistryFriendlyByteBuf buf) {
        // Arguments evaluate left to right, so the reads follow write's order. Both rents are read
        // unconditionally because write always emits them.
        this(buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), ClaimPayment.read(buf),
                buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readVarInt(), ClaimPayment.read(buf), buf.readVarInt(), buf.readBoolean(),
                ClaimSafetySettings.read(buf), ClaimRentConfig.read(buf), ClaimRentConfig.read(buf));
    }

    /**
     * Returns the XP part of the claim payment, and throws if claimPayment is null.
     */
    public int xpCost() {
        return claimPayment.xp();
    }

    public int loaderCost() {
        return loaderPayment.xp();
    }

    /**
     * Reads each setting from TelreRenConfig at call time and pairs it with the caller's open and
     * accepted flags. The payments, safety and both rents come from their own factories, and the
     * loader rent is taken for ClaimRentType.LOADERS.
     */
    public static AdminSnapshotPayload current(boolean open, boolean accepted) {
        return new AdminSnapshotPayload(open, accepted, TelreRenConfig.MAX_CLAIMS.get(),
                ClaimPayment.claims(), TelreRenConfig.CLAIM_RADIUS.get(),
                TelreRenConfig.REQUIRE_ADJACENT.get(), TelreRenConfig.PROTECT_EXPLOSIONS.get(),
                TelreRenConfig.ADMIN_BYPASS.get(), TelreRenConfig.CHUNK_LOADING.get(),
                TelreRenConfig.MAX_LOADERS.get(), ClaimPayment.loaders(),
                TelreRenConfig.MAX_SERVER_LOADERS.get(), TelreRenConfig.SERVER_CHUNK_LOADING.get(),
                ClaimSafetySettings.current(), ClaimRentConfig.current(), ClaimRentConfig.current(ClaimRentType.LOADERS));
    }

    /**
     * Field order must match the buffer constructor exactly. No field here is optional:
     * claimPayment, loaderPayment, safety, rent and loaderRent must all be non-null, or writing
     * throws.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBoolean(open);
        buf.writeBoolean(accepted);
        buf.writeVarInt(limit);
        claimPayment.write(buf);
        buf.writeVarInt(radius);
        buf.writeBoolean(adjacent);
        buf.writeBoolean(explosions);
        buf.writeBoolean(operatorBypass);
        buf.writeBoolean(chunkLoading);
        buf.writeVarInt(loaderLimit);
        loaderPayment.write(buf);
        buf.writeVarInt(serverLoaderLimit);
        buf.writeBoolean(serverChunkLoading);
        safety.write(buf);
        // The rent configs go last and carry no presence flags, so a reader must always expect
        // both.
        rent.write(buf);
        loaderRent.write(buf);
    }

    @Override
    public Type<AdminSnapshotPayload> type() {
        return TYPE;
    }
}
