/*
 * Carries one claim-policy request from client to server: a request id, an Action, a dimension, x
 * and z coordinates, and five strings whose use depends on the action. The codec pairs the private
 * buffer constructor with write, so both must keep the same field order and length caps.
 */
package dev.telreren.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimPolicyActionPayload(int requestId, Action action, String dimension, int x, int z,
		String areaId, String subject, String key, String value) implements CustomPacketPayload {
	public static final Type<ClaimPolicyActionPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("better_claim", "policy_action"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimPolicyActionPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimPolicyActionPayload::write, ClaimPolicyActionPayload::new);

	private ClaimPolicyActionPayload(RegistryFriendlyByteBuf input) {
		// Reads fields in exactly the order write emits them; readUtf rejects a string over its
		// cap, such as an areaId longer than 36 characters.
		this(input.readVarInt(), input.readEnum(Action.class), input.readUtf(128), input.readVarInt(), input.readVarInt(),
				input.readUtf(36), input.readUtf(64), input.readUtf(96), input.readUtf(96));
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(requestId);
		output.writeEnum(action);
		output.writeUtf(dimension, 128);
		output.writeVarInt(x);
		output.writeVarInt(z);
		output.writeUtf(areaId, 36);
		output.writeUtf(subject, 64);
		output.writeUtf(key, 96);
		output.writeUtf(value, 96);
	}

	@Override
	public Type<ClaimPolicyActionPayload> type() {
		return TYPE;
	}

	/**
	 * Sent by ordinal through writeEnum, so inserting or reordering constants changes the meaning
	 * of values already on the wire.
	 */
	public enum Action {
		GET,
		BASE_RIGHT,
		RULE,
		CREATE_GROUP,
		RENAME_GROUP,
		DELETE_GROUP,
		ADD_PERSON,
		REMOVE_PERSON,
		GROUP_MEMBER,
		GROUP_RIGHT,
		PERSON_RIGHT,
		ADMIN_GET,
		ADMIN_SET,
		ADMIN_PERMISSION,
		RESET,
		ADMIN_RESET,
		ADD_GROUP_PLAYER
	}
}
