/*
 * Server-to-client list of reserved cells in one dimension, with the player's own seconds, batch
 * and chunk counts, a combat seconds value, and each cell's position, owner, seconds and recovery
 * flag. Cells are written as a count followed by fixed-order fields, and the reader rebuilds them
 * into an unmodifiable list.
 */
package dev.telreren.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimReservationPayload(String dimension, int ownSeconds, int combatSeconds,
		int ownBatches, int ownChunks, List<Cell> cells) implements CustomPacketPayload {
	public record Cell(int x, int z, String owner, int seconds, boolean recovery) {
		/**
		 * The four-argument form sets recovery to false.
		 */
		public Cell(int x, int z, String owner, int seconds) {
			this(x, z, owner, seconds, false);
		}
	}

	public static final Type<ClaimReservationPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("better_claim", "reservations_v2"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimReservationPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimReservationPayload::write, ClaimReservationPayload::new);

	private ClaimReservationPayload(RegistryFriendlyByteBuf input) {
		this(input.readUtf(128), input.readVarInt(), input.readVarInt(), input.readVarInt(), input.readVarInt(),
				readCells(input));
	}

	private static List<Cell> readCells(RegistryFriendlyByteBuf input) {
		var count = input.readVarInt();
		// The count is checked before allocation, so a negative or oversized value fails with
		// IllegalArgumentException before any list is sized.
		if (count < 0 || count > 4096) {
			throw new IllegalArgumentException("Reservation limit");
		}
		var values = new ArrayList<Cell>(count);
		for (var index = 0; index < count; index++) {
			values.add(new Cell(input.readVarInt(), input.readVarInt(), input.readUtf(64),
					input.readVarInt(), input.readBoolean()));
		}
		return List.copyOf(values);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeUtf(dimension, 128);
		output.writeVarInt(ownSeconds);
		output.writeVarInt(combatSeconds);
		output.writeVarInt(ownBatches);
		output.writeVarInt(ownChunks);
		// The reader accepts at most 4096 cells, so this list must stay within that size to
		// decode.
		output.writeVarInt(cells.size());
		for (var cell : cells) {
			output.writeVarInt(cell.x);
			output.writeVarInt(cell.z);
			output.writeUtf(cell.owner, 64);
			output.writeVarInt(cell.seconds);
			output.writeBoolean(cell.recovery);
		}
	}

	@Override
	public Type<ClaimReservationPayload> type() {
		return TYPE;
	}
}
