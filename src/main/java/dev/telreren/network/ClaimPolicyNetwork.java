/*
 * Exposes server-side claim-policy handling to the network package by forwarding every call
 * unchanged to ClaimPolicyActions, passing along the acting player, the request payload and the
 * callback that receives snapshot replies.
 */
package dev.telreren.network;

import dev.telreren.claim.ClaimPolicy;
import dev.telreren.server.ClaimPolicyActions;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class ClaimPolicyNetwork {
	private ClaimPolicyNetwork() {
	}

	public static void receive(ServerPlayer actor, ClaimPolicyActionPayload payload,
			Consumer<ClaimPolicySnapshotPayload> reply) {
		ClaimPolicyActions.receive(actor, payload, reply);
	}

	public static void process(ServerPlayer actor, ClaimPolicyActionPayload payload,
			Consumer<ClaimPolicySnapshotPayload> reply) {
		ClaimPolicyActions.process(actor, payload, reply);
	}

	/**
	 * Package-private, so only network code can reach this delegate.
	 */
	static ClaimPolicy changeSharingRight(ClaimPolicy policy, boolean group, String subject,
			String permission, String value) {
		return ClaimPolicyActions.changeSharingRight(policy, group, subject, permission, value);
	}
}
