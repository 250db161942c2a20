/*
 * Drives one server-side game test through the claim safety rules: reservation delays, payment
 * taken up front with refunds, delayed PvP changes, combat locks and attack blocking at claim
 * borders. run saves every global setting it changes and switches to fixed timings and XP pricing.
 * It then walks two survival players through a fixed sequence in which each step depends on the
 * claims, balance and timers left by the step before. Time moves forward only through direct calls
 * to ClaimSafety.tick, so timers are checked to the second. The finally block cancels
 * reservations, zeroes the delays, unclaims the three test chunks and restores the saved rules and
 * config.
 */
package dev.telreren.testing;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimXp;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.protection.ClaimCombatProtection;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.LoggerFactory;

final class ClaimSafetyGameTests {
    private static void check(GameTestHelper h, boolean ok, String message) {
        h.assertTrue(ok, message);
    }

    /**
     * Runs twenty ticks per requested second, so advance(safety, 3) calls tick 60 times. With the
     * three-second waits set below, a pending reservation or PvP change is still open after 2
     * seconds and done after 3.
     */
    private static void advance(ClaimSafety safety, int seconds) {
        for (int i = 0; i < seconds * 20; i++) safety.tick();
    }

    static void run(GameTestHelper h, int x, int z) {
        ClaimManager manager = ClaimManager.get(h.getLevel().getServer());
        ClaimSafety safety = manager.safety();
        // The current safety settings and each config value changed below are captured first, so
        // the finally block can put them back even when a check fails midway.
        ClaimSafetySettings saved = ClaimSafetySettings.current();
        int oldLimit = TelreRenConfig.MAX_CLAIMS.get();
        int oldCost = TelreRenConfig.XP_COST.get();
        boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        ClaimPayment.Mode oldMode = TelreRenConfig.CLAIM_PAYMENT.get();
        String oldItem = TelreRenConfig.CLAIM_ITEM.get();
        int oldItems = TelreRenConfig.CLAIM_ITEM_COST.get();
        ServerPlayer owner = ReferenceShortTests.player(h, GameType.SURVIVAL);
        ServerPlayer visitor = ReferenceShortTests.player(h, GameType.SURVIVAL);
        // Three chunks sit in a row along x, offset from the test origin. Owner and visitor both
        // stand in the middle of the first at y 90, so the visitor is inside any claim made there.
        ChunkPos first = new ChunkPos(x + 4, z + 4), second = new ChunkPos(x + 5, z + 4), extra = new ChunkPos(x + 6, z + 4);
        owner.setPos(first.x * 16 + 8, 90, first.z * 16 + 8);
        visitor.setPos(owner.position());
        // 1000 XP points covers every 10 or 11 point charge below, so no reservation fails for
        // lack of funds.
        owner.giveExperiencePoints(1000);
        ClaimSavedData data = h.getLevel().getDataStorage().computeIfAbsent(ClaimSavedData.FACTORY, "better_claim_claims");
        ClaimServerRules oldRules = data.serverRules();
        try {
            // Empty server rules and, below, no adjacency requirement keep the later claims,
            // including the non-adjacent extra chunk, from being refused for reasons outside this
            // test.
            data.serverRules(ClaimServerRules.EMPTY);
            // As the checks below show, these settings give reservations and PvP changes a
            // three-second wait and the combat lock two seconds.
            new ClaimSafetySettings(3, 2, 3).apply();
            TelreRenConfig.MAX_CLAIMS.set(16);
            TelreRenConfig.REQUIRE_ADJACENT.set(false);
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
            TelreRenConfig.XP_COST.set(10);
            // balance is the baseline for every payment check; at 10 XP per chunk, the two-chunk
            // batch below should leave balance - 20.
            long balance = ClaimXp.balance(owner);

            check(h, manager.claimBatchStatus(owner, List.of(first, second)).equals("reserved"), "Player claims must start as reservations");
            // The two chunks cost 2 × 10 = 20 XP at once, yet the count stays 0 and the visitor
            // may still break blocks in first, since nothing is protected before completion.
            check(h, manager.count(owner.getUUID()) == 0 && ClaimXp.balance(owner) == balance - 20L && manager.may(visitor, h.getLevel(), first.x, first.z, ClaimPermission.BREAK), "Reservations take payment immediately but do not protect land early");
            // The visitor asks for first while the owner's reservation holds it and gets
            // chunk_reserved instead of a second reservation.
            check(h, manager.claimBatchStatus(visitor, List.of(first)).equals("chunk_reserved"), "Reservation must block competing claims atomically");
            check(h, manager.previewClaim(owner, List.of(extra)).equals("ok"), "An existing reservation must allow another selection");

            // The catalog seen by the visitor lists both reserved cells with the owner's name and
            // the full three seconds left. It must then survive an encode and decode through the
            // stream codec unchanged.
            ClaimReservationPayload catalog = safety.snapshot(visitor, first.x, first.z, 16);
            check(h, catalog.cells().size() == 2 && catalog.cells().getFirst().seconds() == 3 && catalog.cells().getFirst().owner().equals(owner.getGameProfile().getName()), "Other players see owner and remaining time");
            // The Netty buffer is released in finally, so a failed round-trip check does not leak
            // it.
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
            try {
                ClaimReservationPayload.STREAM_CODEC.encode(wire, catalog);
                check(h, ClaimReservationPayload.STREAM_CODEC.decode(wire).equals(catalog), "Reservation catalog round trips");
            } finally { wire.release(); }
            // Two seconds in, nothing is claimed. The third second completes both chunks together,
            // and two more seconds prove that completion charged nothing beyond the first 20.
            advance(safety, 2);
            check(h, manager.count(owner.getUUID()) == 0, "No early takeover");
            advance(safety, 1);
            check(h, manager.count(owner.getUUID()) == 2 && ClaimXp.balance(owner) == balance - 20L, "Entire batch completes and charges exactly once: claims=" + manager.count(owner.getUUID()) + ", balance=" + ClaimXp.balance(owner) + ", expected=" + (balance - 20L) + ", pending=" + safety.pending(owner) + ", alive=" + owner.isAlive());
            advance(safety, 2);
            check(h, ClaimXp.balance(owner) == balance - 20L, "Completion cannot charge again");

            // Reserving extra charges 10 more, to balance - 30; posting the logout event must
            // cancel the reservation and refund back to balance - 20.
            check(h, manager.claimBatchStatus(owner, List.of(extra)).equals("reserved"), "A new reservation is possible after completion");
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));
            check(h, !safety.pending(owner) && !safety.reserved(h.getLevel().dimension().location().toString(), extra.x, extra.z) && ClaimXp.balance(owner) == balance - 20L, "Logout must release every reserved cell and refund payment");
            manager.claimBatchStatus(owner, List.of(extra));
            // The same cancel packet first goes through the visitor, who must leave the owner's
            // pending reservation alone, then through the owner, whose cancellation refunds the 10
            // XP.
            ClaimActionPayload cancelPacket = new ClaimActionPayload(ClaimActionPayload.Action.CANCEL_RESERVATION, first.x, first.z, List.of(), 901).inDimension(h.getLevel().dimension().location().toString());
            ClaimNetwork.process(visitor, cancelPacket, value -> {});
            check(h, safety.pending(owner), "A visitor cancellation packet cannot cancel another player's reservation");
            ClaimNetwork.process(owner, cancelPacket, value -> {});
            check(h, !safety.pending(owner) && ClaimXp.balance(owner) == balance - 20L, "Owner cancellation releases the reservation and refunds payment");

            manager.claimBatchStatus(owner, List.of(extra));
            // The price rises to 11 only after extra was paid at 10, so completion must leave
            // balance - 30, not balance - 31.
            TelreRenConfig.XP_COST.set(11);
            advance(safety, 3);
            check(h, manager.at(h.getLevel(), extra.x, extra.z) != null && ClaimXp.balance(owner) == balance - 30L, "Paid reservations retain their original price after admin price changes");
            // Unclaiming returns no XP, so the baseline drops by 10. The balance still sits 30
            // below the old baseline, which now reads as balance - 20.
            manager.unclaimBatchStatus(owner, List.of(extra));
            balance -= 10;
            TelreRenConfig.XP_COST.set(10);

            // The owner already holds 2 claims, and the limit falls to 2 during the wait.
            // Completion must fail, leave extra unclaimed and refund the 10 just charged,
            // returning to balance - 20.
            manager.claimBatchStatus(owner, List.of(extra));
            TelreRenConfig.MAX_CLAIMS.set(2);
            advance(safety, 3);
            check(h, manager.at(h.getLevel(), extra.x, extra.z) == null && ClaimXp.balance(owner) == balance - 20L, "Completion revalidates current limits and refunds failures");
            TelreRenConfig.MAX_CLAIMS.set(16);

            ClaimEntry claim = manager.at(h.getLevel(), first.x, first.z);
            // Turning PvP on starts the three-second wait, during which nobody, the owner
            // included, may fight in first.
            manager.policy(claim, claim.policy.rule("pvp", true));
            check(h, safety.pvpSeconds(claim) == 3 && !manager.may(owner, h.getLevel(), first.x, first.z, ClaimPermission.PVP), "PvP stays off while a change is pending, even for owners");
            advance(safety, 3);
            // After the wait, area PvP is on while the visitor's personal entry denies pvp; both
            // players must still be allowed to fight.
            manager.policy(claim, claim.policy.base(false, "pvp", false).withPeople(List.of(new ClaimPolicy.Person(visitor.getUUID().toString(), "Visitor", List.of(), Map.of("pvp", false)))));
            check(h, manager.may(owner, h.getLevel(), first.x, first.z, ClaimPermission.PVP) && manager.may(visitor, h.getLevel(), first.x, first.z, ClaimPermission.PVP), "Area PvP allows both sides despite old personal or role denials");
            java.util.ArrayList<ClaimPolicySnapshotPayload> responses = new java.util.ArrayList<>();
            // A BASE_RIGHT action that writes pvp for the visitor role must be answered with
            // status pvp_area_only, which the responses list collects.
            ClaimPolicyNetwork.process(owner, new ClaimPolicyActionPayload(600, ClaimPolicyActionPayload.Action.BASE_RIGHT, claim.dimension, claim.x, claim.z, claim.area, "visitor", "pvp", "false"), responses::add);
            check(h, responses.getFirst().status().equals("pvp_area_only"), "Forged role PvP writes must be rejected");

            // extra is reserved again so the attack below can be seen aborting it.
            manager.claimBatchStatus(owner, List.of(extra));
            // The attack passes because area PvP is on. It must give both players the two-second
            // combat lock and drop the owner's reservation.
            AttackEntityEvent attack = (AttackEntityEvent) NeoForge.EVENT_BUS.post(new AttackEntityEvent(visitor, owner));
            check(h, !attack.isCanceled() && safety.combatSeconds(owner) == 2 && safety.combatSeconds(visitor) == 2 && !safety.pending(owner), "Allowed attacks tag both players and abort reservations");
            check(h, manager.claimBatchStatus(owner, List.of(extra)).equals("combat_locked") && manager.unclaimBatchStatus(owner, List.of(first)).equals("combat_locked"), "Combat must prevent claim and unclaim escapes");
            // One second later, one second is left. fought resets the lock to two, so after
            // another second it reads 1 instead of 0. A third second lets it run out before the
            // policy steps.
            advance(safety, 1);
            safety.fought(owner, visitor);
            advance(safety, 1);
            check(h, safety.combatSeconds(owner) == 1, "Each hit renews the combat timer");
            advance(safety, 1);

            // Turning PvP off waits the same three seconds, so the visitor may still fight.
            // resetPolicy also keeps the current state with three seconds pending, and only after
            // they pass does the default deny the owner.
            manager.policy(claim, claim.policy.rule("pvp", false));
            check(h, manager.may(visitor, h.getLevel(), first.x, first.z, ClaimPermission.PVP), "Disabling PvP is delayed too");
            manager.resetPolicy(owner, claim, false, false);
            check(h, manager.may(visitor, h.getLevel(), first.x, first.z, ClaimPermission.PVP) && safety.pvpSeconds(claim) == 3, "Reset must not bypass the PvP delay");
            advance(safety, 3);
            check(h, !manager.may(owner, h.getLevel(), first.x, first.z, ClaimPermission.PVP), "Reset eventually applies the default to everyone");

            // The visitor now stands in the unclaimed extra chunk next to the PvP-off claim, so
            // attacks across the border must fail in both directions.
            visitor.setPos(extra.x * 16 + 8, 90, extra.z * 16 + 8);
            check(h, !ClaimCombatProtection.mayFight(owner, visitor, owner) && !ClaimCombatProtection.mayFight(visitor, owner, visitor), "Safe claims cannot attack outwards or be attacked from outside");
            // The arrow's join event is posted while its shooter stands in the claim. After the
            // owner steps out beside the visitor, the arrow must still count as fired from the
            // claim.
            Arrow arrow = EntityType.ARROW.create(h.getLevel());
            arrow.setOwner(owner);
            arrow.setPos(owner.position());
            NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(arrow, h.getLevel()));
            owner.setPos(visitor.position());
            check(h, !ClaimCombatProtection.mayFight(owner, visitor, arrow), "A projectile fired from safety stays blocked after its shooter leaves the claim");
            arrow.discard();
            owner.setPos(first.x * 16 + 8, 90, first.z * 16 + 8);

            // Item mode costs one diamond per chunk, and the diamond leaves the inventory on
            // reservation. Clearing the inventory before completion means the claim can only
            // appear if completion takes nothing more.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM);
            TelreRenConfig.CLAIM_ITEM.set("minecraft:diamond");
            TelreRenConfig.CLAIM_ITEM_COST.set(1);
            owner.getInventory().add(new ItemStack(Items.DIAMOND));
            check(h, manager.claimBatchStatus(owner, List.of(extra)).equals("reserved"), "Item payments support reservations");
            check(h, !owner.getInventory().contains(stack -> stack.is(Items.DIAMOND)), "Payment items leave the inventory immediately");
            owner.getInventory().clearContent();
            advance(safety, 3);
            check(h, manager.at(h.getLevel(), extra.x, extra.z) != null, "Paid claims complete with no second payment");
            manager.unclaimBatchStatus(owner, List.of(extra));
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);

            // With the claim delay at 0, the reservation step is skipped and extra is claimed at
            // once.
            TelreRenConfig.CLAIM_DELAY.set(0);
            check(h, manager.claimBatchStatus(owner, List.of(extra)).equals("claimed"), "Admin zero disables reservations immediately for new claims");
            // A PvP delay of 0 applies the pvp rule immediately. Then a combat lock started by
            // fought must drop to 0 as soon as the combat delay is set to 0.
            TelreRenConfig.PVP_DELAY.set(0);
            manager.policy(claim, claim.policy.rule("pvp", true));
            check(h, safety.pvpSeconds(claim) == 0 && manager.may(visitor, h.getLevel(), first.x, first.z, ClaimPermission.PVP), "Admin zero independently disables PvP waiting");
            safety.fought(owner, visitor);
            TelreRenConfig.COMBAT_DELAY.set(0);
            check(h, safety.combatSeconds(owner) == 0, "Disabling combat locks releases current locks");
            LoggerFactory.getLogger(ClaimSafetyGameTests.class).info("BETTER_CLAIM_SAFETY_PASSED: reservation races, prepaid unprotected land, logout refunds, locked prices, limit refunds, symmetric PvP, reset delays, combat renewal, safe-origin projectiles and admin zero switches");
        } finally {
            // Reservations are cancelled first, then zero delays clear any combat lock that would
            // make unclaimBatchStatus return combat_locked, and only then are the test chunks
            // released.
            safety.cancel(owner, "reservation_cancel");
            safety.cancel(visitor, "reservation_cancel");
            new ClaimSafetySettings(0, 0, 0).apply();
            for (ChunkPos cell : List.of(first, second, extra)) manager.unclaimBatchStatus(owner, List.of(cell));
            // The saved rules, settings and config are restored only after the unclaims, so those
            // unclaims still run under the zero-delay settings.
            data.serverRules(oldRules);
            saved.apply();
            TelreRenConfig.MAX_CLAIMS.set(oldLimit);
            TelreRenConfig.XP_COST.set(oldCost);
            TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
            TelreRenConfig.CLAIM_PAYMENT.set(oldMode);
            TelreRenConfig.CLAIM_ITEM.set(oldItem);
            TelreRenConfig.CLAIM_ITEM_COST.set(oldItems);
        }
    }
}
