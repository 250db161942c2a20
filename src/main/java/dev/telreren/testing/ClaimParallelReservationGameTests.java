/*
 * Runs one long in-world game test of the claim manager's timed reservations, where one owner
 * holds several overlapping reservation batches at once. The run method saves the global safety,
 * payment and claim settings and overrides them. It then follows a single script in which each
 * step depends on the state the step before left behind, moving the shared ClaimSafety timer by
 * hand with advance. Checks cover timers, shared limits, previews, XP and item payment, logout,
 * cancellation, combat, delay changes and the queue bound. The finally block cancels reservations,
 * unclaims leftovers and restores the saved settings.
 */
package dev.telreren.testing;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimXp;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimReservationPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.LoggerFactory;

final class ClaimParallelReservationGameTests {
    private static void check(GameTestHelper h, boolean ok, String message) { h.assertTrue(ok, message); }
    /**
     * Ticks the safety timer twenty times per requested second, so advance(safety, 3) runs 60
     * ticks; the timers read in the checks count whole seconds on that scale.
     */
    private static void advance(ClaimSafety safety, int seconds) { for (int i = 0; i < seconds * 20; i++) safety.tick(); }

    static void run(GameTestHelper h, int x, int z) {
        ClaimManager manager = ClaimManager.get(h.getLevel().getServer());
        ClaimSafety safety = manager.safety();
        // These values are global config shared with the rest of the server, so they are saved
        // here for the finally block to put back.
        var oldSafety = ClaimSafetySettings.current();
        var oldPayment = ClaimPayment.claims();
        int oldClaims = TelreRenConfig.MAX_CLAIMS.get(), oldRadius = TelreRenConfig.CLAIM_RADIUS.get();
        boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        // The owner makes every reservation, the visitor tries to interfere, and the opponent only
        // takes part in the third-party fight.
        ServerPlayer owner = ReferenceShortTests.player(h, GameType.SURVIVAL), visitor = ReferenceShortTests.player(h, GameType.SURVIVAL), opponent = ReferenceShortTests.player(h, GameType.SURVIVAL);
        String dim = h.getLevel().dimension().location().toString();
        ArrayList<ChunkPos> positions = new ArrayList<>();
        // Builds an 8 by 8 grid of 64 chunks, 50 chunks past the base, row by row, so a to e are
        // five neighbouring chunks in the first row; the whole list later fills the reservation
        // queue.
        for (int dz = 0; dz < 8; dz++) for (int dx = 0; dx < 8; dx++) positions.add(new ChunkPos(x + 50 + dx, z + 50 + dz));
        ChunkPos a = positions.get(0), b = positions.get(1), c = positions.get(2), d = positions.get(3), e = positions.get(4);
        // All three players stand on the centre block of chunk a (chunk coordinate times 16 plus
        // 8), which is why the later fight takes place on chunk a.
        owner.setPos(a.x * 16 + 8, 90, a.z * 16 + 8); visitor.setPos(owner.position()); opponent.setPos(owner.position());
        // Gives enough XP for every paid reservation made before the balance is drained.
        owner.giveExperiencePoints(1000);
        try {
            // The checks below expect a new batch to get a four-second timer, so a batch reserved
            // at second 0 completes after four seconds of ticks.
            new ClaimSafetySettings(4, 2, 0).apply();
            // A limit of four claims is what the d and e batch runs into below.
            TelreRenConfig.REQUIRE_ADJACENT.set(false); TelreRenConfig.CLAIM_RADIUS.set(10); TelreRenConfig.MAX_CLAIMS.set(4);
            // Each chunk costs 10 XP, taken when its batch is reserved rather than when it
            // completes.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP); TelreRenConfig.XP_COST.set(10);
            long startingXp = ClaimXp.balance(owner);

            // a and b form one batch reserved at second 0; c is reserved one second later as a
            // separate batch.
            check(h, manager.claimBatchStatus(owner, List.of(a, b)).equals("reserved"), "First batch starts");
            advance(safety, 1);
            check(h, manager.claimBatchStatus(owner, List.of(c)).equals("reserved"), "Second batch starts before first finishes");
            // c is already held, so neither a preview by its owner nor a claim by the visitor may
            // reserve it again.
            check(h, manager.previewClaim(owner, List.of(c)).equals("chunk_reserved") && manager.claimBatchStatus(visitor, List.of(c)).equals("chunk_reserved"), "Existing reservations cannot be duplicated or stolen");
            // Three pending chunks plus d and e make five against the limit of four, so pending
            // chunks count as if already owned.
            check(h, manager.claimBatchStatus(owner, List.of(d, e)).equals("limit"), "Pending chunks count towards the shared limit");
            var statusState = safety.snapshot(owner, a.x, a.z, 16);
            // Two batches hold three chunks, and the next deadline is the first batch's: 4 minus 1
            // elapsed second = 3.
            check(h, statusState.ownBatches() == 2 && statusState.ownChunks() == 3 && statusState.ownSeconds() == 3, "Snapshot summarizes both batches and the next deadline");
            // c was reserved one second later, so its cell still shows the full 4 seconds.
            check(h, statusState.cells().stream().filter(v -> v.x() == c.x && v.z() == c.z).findFirst().orElseThrow().seconds() == 4, "Later batch receives its full timer without restarting the earlier batch");
            // The buffer is released in the finally block whatever the round-trip check does.
            RegistryFriendlyByteBuf codecBuf = new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
            try { ClaimReservationPayload.STREAM_CODEC.encode(codecBuf, statusState); check(h, ClaimReservationPayload.STREAM_CODEC.decode(codecBuf).equals(statusState), "Multi-batch catalog round trips"); } finally { codecBuf.release(); }

            ArrayList<CustomPacketPayload> replies = new ArrayList<>();
            // Sends a preview for d through the network handler as a client would, with replies
            // gathered into the list instead of being sent.
            ClaimNetwork.process(owner, new ClaimActionPayload(ClaimActionPayload.Action.PREVIEW_CLAIM, a.x, a.z, List.of(new ClaimActionPayload.Chunk(d.x, d.z)), 4501).inDimension(dim), replies::add);
            ClaimPreviewPayload previewPayload = replies.stream().filter(ClaimPreviewPayload.class::isInstance).map(ClaimPreviewPayload.class::cast).findFirst().orElseThrow();
            // The resulting count is 3 pending + 1 = 4, within the limit, while the quote covers
            // only d: 10 XP.
            check(h, previewPayload.status().equals("ok") && previewPayload.resultingCount() == 4 && previewPayload.cost() == 10, "Preview includes pending capacity but quotes only the new batch");
            // All three reserved chunks are already paid (3 × 10 = 30), yet a count of 0 shows
            // none is protected before its timer ends.
            check(h, ClaimXp.balance(owner) == startingXp - 30 && manager.count(owner.getUUID()) == 0, "Both batches pay upfront without early protection");

            // At second 4 the a and b batch reaches its deadline, while c, reserved at second 1,
            // has one second left.
            advance(safety, 3);
            check(h, manager.count(owner.getUUID()) == 2 && safety.pendingChunks(owner) == 1 && ClaimXp.balance(owner) == startingXp - 30, "Only first batch completes at its deadline");
            check(h, safety.snapshot(owner, a.x, a.z, 16).ownSeconds() == 1 && manager.at(h.getLevel(), c.x, c.z) == null, "Second batch keeps its later deadline");
            advance(safety, 1);
            check(h, manager.count(owner.getUUID()) == 3 && !safety.pending(owner) && ClaimXp.balance(owner) == startingXp - 30, "Second batch completes and pays once");
            // Four more seconds pass with nothing pending, to show no charge repeats.
            advance(safety, 4);
            check(h, ClaimXp.balance(owner) == startingXp - 30, "Completed batches cannot charge again");
            // Unclaiming does not return the 30 XP; the balance 40 below the start, checked below,
            // only fits if no refund happens here.
            manager.unclaimBatchStatus(owner, List.of(a, b, c));

            // Two single-chunk batches are reserved in the same tick, a before b, and each is
            // charged 10.
            manager.claimBatchStatus(owner, List.of(a)); manager.claimBatchStatus(owner, List.of(b));
            // Lowering the limit to one while both are pending makes completion choose between
            // them; four seconds reach both deadlines.
            TelreRenConfig.MAX_CLAIMS.set(1); advance(safety, 4);
            // Only a, the older batch, becomes a claim, and 40 = the earlier 30 + 10 for a, so b
            // leaves no net charge.
            check(h, manager.at(h.getLevel(), a.x, a.z) != null && manager.at(h.getLevel(), b.x, b.z) == null && ClaimXp.balance(owner) == startingXp - 40, "Reduced limit gives older batches priority and never overclaims");
            manager.unclaimBatchStatus(owner, List.of(a)); TelreRenConfig.MAX_CLAIMS.set(8);

            // Drains the balance to zero, then gives exactly 10, enough for one chunk.
            owner.giveExperiencePoints(-(int)ClaimXp.balance(owner)); owner.giveExperiencePoints(10);
            // Reserving a takes the 10 up front, so b finds nothing left and is refused with "xp".
            check(h, manager.claimBatchStatus(owner, List.of(a)).equals("reserved") && manager.claimBatchStatus(owner, List.of(b)).equals("xp"), "A spent XP balance cannot reserve another batch");
            advance(safety, 4);
            // Only a completes and the balance ends at 0, not below it.
            check(h, manager.count(owner.getUUID()) == 1 && ClaimXp.balance(owner) == 0 && !safety.pending(owner), "Concurrent completions cannot double-spend XP");
            manager.unclaimBatchStatus(owner, List.of(a));

            // Switches to item payment at one diamond per chunk.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM); TelreRenConfig.CLAIM_ITEM.set("minecraft:diamond"); TelreRenConfig.CLAIM_ITEM_COST.set(1);
            owner.getInventory().add(new ItemStack(Items.DIAMOND));
            // The only diamond is taken for a, so b is refused with "items".
            check(h, manager.claimBatchStatus(owner, List.of(a)).equals("reserved") && manager.claimBatchStatus(owner, List.of(b)).equals("items"), "Already deposited items cannot reserve another batch");
            advance(safety, 4);
            check(h, manager.count(owner.getUUID()) == 1 && manager.at(h.getLevel(), b.x, b.z) == null && !owner.getInventory().contains(stack -> stack.is(Items.DIAMOND)), "Concurrent completions cannot double-spend items");
            manager.unclaimBatchStatus(owner, List.of(a));
            // From here on reservations are free, so the remaining checks do not depend on
            // balances.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.FREE);

            manager.claimBatchStatus(owner, List.of(a)); manager.claimBatchStatus(owner, List.of(b));
            // Simulates a logout through the event bus; the check below expects it to drop both
            // pending batches.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));
            check(h, !safety.pending(owner) && !safety.reserved(dim, a.x, a.z) && !safety.reserved(dim, b.x, b.z), "Logout releases every batch");
            manager.claimBatchStatus(owner, List.of(a)); manager.claimBatchStatus(owner, List.of(b));
            // One cancel action aimed at chunk a is reused for both senders.
            ClaimActionPayload cancelOne = new ClaimActionPayload(ClaimActionPayload.Action.CANCEL_RESERVATION, a.x, a.z, List.of(), 4502).inDimension(dim);
            // The visitor owns no batches here, so nothing of the owner's may change.
            ClaimNetwork.process(visitor, cancelOne, p -> {});
            check(h, safety.pendingBatches(owner) == 2, "Cancellation cannot touch another owner's batches");
            // The same action from the owner removes both batches, not only the one at a.
            ClaimNetwork.process(owner, cancelOne, p -> {});
            check(h, !safety.pending(owner) && safety.pendingChunks(owner) == 0, "Cancel all releases every owned batch");

            manager.claimBatchStatus(owner, List.of(a)); manager.claimBatchStatus(owner, List.of(b));
            // Two other players fight while standing on chunk a.
            safety.fought(visitor, opponent);
            // Only the batch on the fight's chunk a is cancelled; b stays reserved.
            check(h, !safety.reserved(dim, a.x, a.z) && safety.reserved(dim, b.x, b.z), "Third-party combat aborts the batch at the fight, not unrelated distant batches");
            // Once the owner is one of the fighters, every reservation they hold is dropped.
            safety.fought(owner, visitor);
            check(h, !safety.pending(owner) && manager.claimBatchStatus(owner, List.of(c)).equals("combat_locked"), "Participant combat aborts all of their reservations and blocks new ones");

            // Three seconds pass before a is reserved again; the check below finding a still
            // reserved shows the reservation was accepted.
            advance(safety, 3); manager.claimBatchStatus(owner, List.of(a));
            // b is reserved under a two-second delay while a keeps the deadline it started with.
            TelreRenConfig.CLAIM_DELAY.set(2); manager.claimBatchStatus(owner, List.of(b));
            advance(safety, 2);
            // After two seconds b is a claim, while a, two seconds into its four, is still
            // pending.
            check(h, manager.at(h.getLevel(), b.x, b.z) != null && safety.reserved(dim, a.x, a.z), "Admin delay changes apply to new batches without resetting existing deadlines");
            TelreRenConfig.CLAIM_DELAY.set(0);
            // With the delay at zero, c is claimed at once; a is the one chunk still pending.
            check(h, manager.claimBatchStatus(owner, List.of(c)).equals("claimed") && safety.pendingChunks(owner) == 1, "Disabling delay permits immediate claims while old batches finish normally");
            // Two more seconds finish a, and the delay is set to 4 for the queue check.
            advance(safety, 2); manager.unclaimBatchStatus(owner, List.of(a, b, c)); TelreRenConfig.CLAIM_DELAY.set(4);

            // With a limit of zero every grid chunk is accepted, as the checks expect, so only the
            // queue bound can refuse.
            TelreRenConfig.MAX_CLAIMS.set(0);
            for (ChunkPos position : positions) check(h, manager.claimBatchStatus(owner, List.of(position)).equals("reserved"), "Each queued batch is independently accepted up to the bounded queue size");
            // 64 single-chunk batches fill the queue, so a chunk just outside the grid is refused
            // with "reservation_queue_full".
            check(h, safety.pendingBatches(owner) == 64 && safety.pendingChunks(owner) == 64 && manager.previewClaim(owner, List.of(new ChunkPos(a.x - 1, a.z))).equals("reservation_queue_full"), "Unlimited claim ownership still has a bounded in-memory reservation queue");
            safety.cancel(owner, "reservation_cancel");
            check(h, positions.stream().noneMatch(position -> safety.reserved(dim, position.x, position.z)), "Bulk cancel clears all indexed cells");
            // Logged only after every check above has passed, because a failed assertTrue throws
            // before reaching it.
            LoggerFactory.getLogger(ClaimParallelReservationGameTests.class).info("BETTER_CLAIM_PARALLEL_RESERVATIONS_PASSED: independent timers, combined limits/previews, XP/item spending, FIFO, cancellation, combat, admin delay changes and queue bound");
        } finally {
            // Clears leftover reservations of all three players in case a check failed partway.
            safety.cancel(owner, "reservation_cancel"); safety.cancel(visitor, "reservation_cancel"); safety.cancel(opponent, "reservation_cancel");
            new ClaimSafetySettings(0, 0, 0).apply();
            // Unclaims only the positions that ended as claims, so a failure partway leaves no
            // test claims behind.
            for (ChunkPos position : positions) if (manager.at(h.getLevel(), position.x, position.z) != null) manager.unclaimBatchStatus(owner, List.of(position));
            oldSafety.apply(); TelreRenConfig.MAX_CLAIMS.set(oldClaims); TelreRenConfig.CLAIM_RADIUS.set(oldRadius); TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
            // Payment config is rebuilt from the saved record's mode, XP cost, item id and item
            // count.
            TelreRenConfig.CLAIM_PAYMENT.set(oldPayment.mode()); TelreRenConfig.XP_COST.set(oldPayment.xp()); TelreRenConfig.CLAIM_ITEM.set(oldPayment.itemId()); TelreRenConfig.CLAIM_ITEM_COST.set(oldPayment.items());
        }
    }
}
