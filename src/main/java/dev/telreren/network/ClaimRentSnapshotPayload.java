/*
 * Server reply describing a player's rent state: a status, whether rent is enabled and usable, the
 * rent settings, balance, debt, chunk count, two timers and the rent type. The settings record is
 * flattened into five wire fields instead of having its own codec, so write and the buffer
 * constructor must agree on their order.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimRentType;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimRentSnapshotPayload(int requestId, String status, boolean enabled, boolean usable,
		ClaimRentSettings settings, long balance, long debt, int chunks, long nextSeconds,
		long graceSeconds, ClaimRentType rentType) implements CustomPacketPayload {
	public static final Type<ClaimRentSnapshotPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("better_claim", "rent_state"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimRentSnapshotPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimRentSnapshotPayload::write, ClaimRentSnapshotPayload::new);

	/**
	 * The ten-argument form defaults rentType to CLAIMS.
	 */
	public ClaimRentSnapshotPayload(int requestId, String status, boolean enabled, boolean usable,
			ClaimRentSettings settings, long balance, long debt, int chunks, long nextSeconds,
			long graceSeconds) {
		this(requestId, status, enabled, usable, settings, balance, debt, chunks, nextSeconds, graceSeconds,
				ClaimRentType.CLAIMS);
	}

	private ClaimRentSnapshotPayload(RegistryFriendlyByteBuf input) {
		// ClaimRentSettings is rebuilt inline from mode, item (up to 256 characters), cost,
		// interval and grace, read in argument order, which matches write.
		this(input.readVarInt(), input.readUtf(64), input.readBoolean(), input.readBoolean(),
				new ClaimRentSettings(input.readEnum(ClaimPayment.Mode.class), input.readUtf(256),
						input.readVarInt(), input.readVarInt(), input.readVarInt()),
				input.readVarLong(), input.readVarLong(), input.readVarInt(), input.readLong(), input.readLong(),
				input.readEnum(ClaimRentType.class));
	}

	/**
	 * Returns a copy with only balance replaced; every other field, including rentType, is carried
	 * over.
	 */
	public ClaimRentSnapshotPayload withBalance(long sharedBalance) {
		return new ClaimRentSnapshotPayload(requestId, status, enabled, usable, settings, sharedBalance,
				debt, chunks, nextSeconds, graceSeconds, rentType);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(requestId);
		output.writeUtf(status, 64);
		output.writeBoolean(enabled);
		output.writeBoolean(usable);
		output.writeEnum(settings.mode());
		output.writeUtf(settings.item(), 256);
		output.writeVarInt(settings.cost());
		output.writeVarInt(settings.intervalSeconds());
		output.writeVarInt(settings.graceSeconds());
		// Balance and debt use variable-length longs, while the two timers below use fixed
		// eight-byte longs; the reader must use the same pairing.
		output.writeVarLong(balance);
		output.writeVarLong(debt);
		output.writeVarInt(chunks);
		output.writeLong(nextSeconds);
		output.writeLong(graceSeconds);
		output.writeEnum(rentType);
	}

	@Override
	public Type<ClaimRentSnapshotPayload> type() {
		return TYPE;
	}
}
