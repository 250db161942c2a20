/*
 * Server reply reporting the outcome of a claim request as a request id and a status string capped
 * at 32 characters.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimResultPayload(int requestId, String status) implements CustomPacketPayload {
	public static final Type<ClaimResultPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("better_claim", "claim_result"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimResultPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimResultPayload::write, ClaimResultPayload::new);

	/**
	 * Public reading constructor; readUtf(32) rejects a longer status, matching the cap that
	 * writeUtf enforces when sending.
	 */
	public ClaimResultPayload(RegistryFriendlyByteBuf input) {
		this(input.readVarInt(), input.readUtf(32));
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(requestId);
		output.writeUtf(status, 32);
	}

	@Override
	public Type<ClaimResultPayload> type() {
		return TYPE;
	}
}
