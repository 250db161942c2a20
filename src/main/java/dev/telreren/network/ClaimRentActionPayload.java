/*
 * Client request about rent, carrying a request id, an amount and the rent type, encoded as two
 * VarInts and the enum ordinal.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimRentType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimRentActionPayload(int requestId, int amount, ClaimRentType rentType) implements CustomPacketPayload {
	/**
	 * The two-argument form defaults the rent type to CLAIMS.
	 */
	public ClaimRentActionPayload(int requestId, int amount) {
		this(requestId, amount, ClaimRentType.CLAIMS);
	}

	public static final Type<ClaimRentActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("better_claim", "rent_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRentActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimRentActionPayload::write, ClaimRentActionPayload::new);

	private ClaimRentActionPayload(RegistryFriendlyByteBuf input) {
		// The field order must mirror write, and ClaimRentType travels by ordinal, so the order of
		// its constants matters on the wire.
		this(input.readVarInt(), input.readVarInt(), input.readEnum(ClaimRentType.class));
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(requestId);
		output.writeVarInt(amount);
		output.writeEnum(rentType);
	}

	@Override
	public Type<ClaimRentActionPayload> type() {
		return TYPE;
	}
}
