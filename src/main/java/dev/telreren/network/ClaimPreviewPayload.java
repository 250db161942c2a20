/*
 * Server-to-client preview of a claim: a nonce, a status string of up to 32 characters, the cost,
 * the resulting count and a ClaimPayment, encoded in that order.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPayment;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimPreviewPayload(int nonce, String status, int cost, int resultingCount, ClaimPayment payment)
		implements CustomPacketPayload {
	/**
	 * Callers without a payment get ClaimPayment.xp(0).
	 */
	public ClaimPreviewPayload(int nonce, String status, int cost, int resultingCount) {
		this(nonce, status, cost, resultingCount, ClaimPayment.xp(0));
	}

	public static final Type<ClaimPreviewPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("better_claim", "preview"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimPreviewPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimPreviewPayload::write, ClaimPreviewPayload::new);

	public ClaimPreviewPayload(RegistryFriendlyByteBuf input) {
		// Arguments are evaluated left to right, so the buffer is read in write's order, with the
		// payment decoded last by ClaimPayment.read.
		this(input.readVarInt(), input.readUtf(32), input.readVarInt(), input.readVarInt(), ClaimPayment.read(input));
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(nonce);
		output.writeUtf(status, 32);
		output.writeVarInt(cost);
		output.writeVarInt(resultingCount);
		payment.write(output);
	}

	@Override
	public Type<ClaimPreviewPayload> type() {
		return TYPE;
	}
}
