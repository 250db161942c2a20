/*
 * Carries a full set of claim and chunk-loader settings as one network payload. write encodes the
 * fields in a fixed order, and the buffer constructor decodes them in that same order;
 * STREAM_CODEC joins the two. The two rent configs are optional, and each is preceded by a
 * presence boolean. The shorter constructors chain down one step at a time, filling defaults until
 * the canonical constructor is reached. valid() bounds-checks all four numeric fields and
 * validates the nested settings.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimSafetySettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AdminActionPayload(int limit, ClaimPayment claimPayment, int radius, boolean adjacent,
        boolean explosions, boolean operatorBypass, boolean chunkLoading,
        int loaderLimit, ClaimPayment loaderPayment, int serverLoaderLimit, boolean serverChunkLoading,
        ClaimSafetySettings safety, ClaimRentConfig rent,
        ClaimRentConfig loaderRent)
        implements CustomPacketPayload {
    public static final Type<AdminActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("better_claim", "admin_action_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AdminActionPayload> STREAM_CODEC =
            CustomPacketPayload.codec((payload, buf) -> payload.write(buf), AdminActionPayload::new);

    public AdminActionPayload(int limit, ClaimPayment claimPayment, int radius, boolean adjacent, boolean explosions,
            boolean operatorBypass, boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
            int serverLoaderLimit, boolean serverChunkLoading, ClaimSafetySettings safety, ClaimRentConfig rent) {
        // Shape without a loader rent: loaderRent becomes null, which write encodes as an absent
        // flag.
        this(limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading, safety, rent, null);
    }
    public AdminActionPayload(int limit, ClaimPayment claimPayment, int radius, boolean adjacent, boolean explosions,
            boolean operatorBypass, boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
            int serverLoaderLimit, boolean serverChunkLoading, ClaimSafetySettings safety) {
        this(limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading, safety, null);
    }
    public AdminActionPayload(int limit, ClaimPayment claimPayment, int radius, boolean adjacent, boolean explosions,
            boolean operatorBypass, boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
            int serverLoaderLimit, boolean serverChunkLoading) {
        // Without safety settings, ClaimSafetySettings.DEFAULT is used.
        this(limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, serverChunkLoading, ClaimSafetySettings.DEFAULT);
    }
    public AdminActionPayload(int limit, ClaimPayment claimPayment, int radius, boolean adjacent, boolean explosions,
            boolean operatorBypass, boolean chunkLoading, int loaderLimit, ClaimPayment loaderPayment,
            int serverLoaderLimit) {
        this(limit, claimPayment, radius, adjacent, explosions, operatorBypass, chunkLoading,
                loaderLimit, loaderPayment, serverLoaderLimit, true);
    }
    public AdminActionPayload(int limit, int xpCost, int radius, boolean adjacent, boolean explosions,
            boolean operatorBypass) {
        // Example: (10, 5, 16, true, false, false) becomes the nine-argument form with
        // chunkLoading true, loaderLimit 4 and loaderCost 100. That form gives XP payments of 5
        // and 100 with serverLoaderLimit 0, and the chain continues through serverChunkLoading
        // true, default safety and null rents.
        this(limit, xpCost, radius, adjacent, explosions, operatorBypass, true, 4, 100);
    }
    public AdminActionPayload(int limit, int xpCost, int radius, boolean adjacent, boolean explosions,
            boolean operatorBypass, boolean chunkLoading, int loaderLimit, int loaderCost) {
        // Plain XP costs are wrapped with ClaimPayment.xp, and serverLoaderLimit is set to 0.
        this(limit, ClaimPayment.xp(xpCost), radius, adjacent, explosions, operatorBypass,
                chunkLoading, loaderLimit, ClaimPayment.xp(loaderCost), 0);
    }
    public AdminActionPayload(RegistryFriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, so the reads consume the buffer in exactly
        // the order write produces. Each rent is read only when its presence boolean is true.
        this(buf.readVarInt(), ClaimPayment.read(buf), buf.readVarInt(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readVarInt(),
                ClaimPayment.read(buf), buf.readVarInt(), buf.readBoolean(), ClaimSafetySettings.read(buf),
                buf.readBoolean() ? ClaimRentConfig.read(buf) : null,
                buf.readBoolean() ? ClaimRentConfig.read(buf) : null);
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

    public boolean valid() {
        // The && chain short-circuits, so a null payment or null safety fails before its valid()
        // is called. A null rent or loaderRent counts as valid. Example: radius 300 or loaderLimit
        // -1 makes the whole payload invalid.
        return limit >= 0 && limit <= 100_000 && radius >= 0 && radius <= 256 && loaderLimit >= 0
                && loaderLimit <= 256 && serverLoaderLimit >= 0 && serverLoaderLimit <= 100_000
                && claimPayment != null && loaderPayment != null && claimPayment.valid()
                && loaderPayment.valid() && safety != null && safety.valid()
                && (rent == null || rent.valid()) && (loaderRent == null || loaderRent.valid());
    }

    /**
     * Field order here must stay in step with the buffer constructor; adding, removing or
     * reordering a field without changing both breaks decoding. claimPayment, loaderPayment and
     * safety must be non-null.
     */
    private void write(RegistryFriendlyByteBuf buf) {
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
        // A boolean flag marks whether a rent follows, so a null rent costs one byte and reads
        // back as null.
        buf.writeBoolean(rent != null);
        if (rent != null) rent.write(buf);
        buf.writeBoolean(loaderRent != null);
        if (loaderRent != null) loaderRent.write(buf);
    }

    @Override
    public Type<AdminActionPayload> type() {
        return TYPE;
    }
}
