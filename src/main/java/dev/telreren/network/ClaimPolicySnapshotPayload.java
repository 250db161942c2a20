/*
 * Carries a claim's policy snapshot as a custom network payload: request id, status, edit and
 * owner flags, two rights values, the policy, server rules and PvP fields. The stream codec pairs
 * write with the private buffer constructor, so both must keep the same field order. Policy and
 * server rules travel as JSON strings turned back into objects by their codecs. fits lets callers
 * check a policy's encoded size before building a payload.
 */
package dev.telreren.network;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimServerRules;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClaimPolicySnapshotPayload(int requestId, String status, boolean editable, boolean owner,
		int visitorRights, int memberRights, ClaimPolicy policy, ClaimServerRules serverRules, int pvpSeconds,
		boolean pvpTarget) implements CustomPacketPayload {
	public static final int MAX_POLICY_CHARS = 512 * 1024;
	public static final Type<ClaimPolicySnapshotPayload> TYPE =
			new Type<>(Identifier.fromNamespaceAndPath("better_claim", "policy_snapshot"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ClaimPolicySnapshotPayload> STREAM_CODEC =
			CustomPacketPayload.codec(ClaimPolicySnapshotPayload::write, ClaimPolicySnapshotPayload::new);

	public ClaimPolicySnapshotPayload(int requestId, String status, boolean editable, boolean owner,
			int visitorRights, int memberRights, ClaimPolicy policy, ClaimServerRules serverRules) {
		// Callers without PvP data get pvpSeconds 0 and pvpTarget false.
		this(requestId, status, editable, owner, visitorRights, memberRights, policy, serverRules, 0, false);
	}

	private ClaimPolicySnapshotPayload(RegistryFriendlyByteBuf input) {
		// Reads in exactly write's order; getOrThrow makes malformed policy or rules JSON fail the
		// decode with an exception.
		this(input.readVarInt(), input.readUtf(64), input.readBoolean(), input.readBoolean(),
				input.readVarInt(), input.readVarInt(),
				ClaimPolicy.CODEC.parse(JsonOps.INSTANCE,
						JsonParser.parseString(input.readUtf(MAX_POLICY_CHARS))).getOrThrow(),
				ClaimServerRules.CODEC.parse(JsonOps.INSTANCE,
						JsonParser.parseString(input.readUtf(16_384))).getOrThrow(),
				input.readVarInt(), input.readBoolean());
	}

	public static boolean fits(ClaimPolicy policy) {
		// Cheap check first; Math.min yields 524,288, since MAX_POLICY_CHARS is below 850,000.
		if (ClaimPolicyJson.definitelyFits(policy, Math.min(MAX_POLICY_CHARS, 850_000))) {
			return true;
		}
		var json = ClaimPolicyJson.encode(policy);
		// A UTF-16 char encodes to at most 3 UTF-8 bytes, so up to 283,333 chars cannot pass
		// 850,000 bytes; only longer strings, say 300,000 chars, pay for getBytes.
		return json.length() <= MAX_POLICY_CHARS && (json.length() <= 850_000 / 3
				|| json.getBytes(StandardCharsets.UTF_8).length <= 850_000);
	}

	private void write(RegistryFriendlyByteBuf output) {
		output.writeVarInt(requestId);
		output.writeUtf(status, 64);
		output.writeBoolean(editable);
		output.writeBoolean(owner);
		output.writeVarInt(visitorRights);
		output.writeVarInt(memberRights);
		// The policy is encoded through ClaimPolicyJson, the same encoder fits measures.
		output.writeUtf(ClaimPolicyJson.encode(policy), MAX_POLICY_CHARS);
		output.writeUtf(ClaimServerRules.CODEC.encodeStart(JsonOps.INSTANCE, serverRules)
				.getOrThrow().toString(), 16_384);
		output.writeVarInt(pvpSeconds);
		output.writeBoolean(pvpTarget);
	}

	@Override
	public Type<ClaimPolicySnapshotPayload> type() {
		return TYPE;
	}
}
