/*
 * Gates incoming area and welcome requests behind the per-player ACTION request limit. Only
 * allowed requests reach ClaimAreaActions along with the reply callback. A refused request is
 * dropped silently, and reply is not called.
 */
package dev.telreren.network;

import dev.telreren.server.ClaimAreaActions;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class ClaimAreaNetwork {
    private ClaimAreaNetwork() {
    }

    public static void process(
            ServerPlayer actor,
            ClaimAreaActionPayload payload,
            Consumer<ClaimAreaSnapshotPayload> reply
    ) {
        // Both entry points draw on the same ACTION kind, so area and welcome requests count
        // against one shared allowance.
        if (ClaimRequestLimiter.allow(actor, ClaimRequestLimiter.Kind.ACTION)) {
            ClaimAreaActions.process(actor, payload, reply);
        }
    }

    public static void processWelcome(
            ServerPlayer actor,
            ClaimWelcomeActionPayload payload,
            Consumer<ClaimAreaSnapshotPayload> reply
    ) {
        if (ClaimRequestLimiter.allow(actor, ClaimRequestLimiter.Kind.ACTION)) {
            ClaimAreaActions.processWelcome(actor, payload, reply);
        }
    }
}
