/*
 * Runs one game test over claim reservation payments. It snapshots the global safety, limit and
 * payment settings, then sets XP pricing and later item pricing. It drives reservations on chunks
 * a and b through cancel, combat, dimension change, server stop, logout, saved-data recovery and
 * death/respawn, and checks the balances and pending state after each stage. Every stage shares
 * the same owner, chunks and ClaimSafety instance, so each one relies on the one before it leaving
 * nothing pending. The finally block puts the captured settings back and unclaims leftover chunks,
 * whether the checks passed or failed.
 */
package dev.telreren.gametest;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimXp;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.LoggerFactory;

final class ClaimReservationPaymentGameTests {
    /**
     * Wraps the message as a literal chat component, so a failing condition fails the game test
     * with that text.
     */
    private static void check(GameTestHelper helper, boolean condition, String message) {
        helper.assertTrue(condition, Component.literal(message));
    }

    /**
     * Calls tick once per game tick at 20 ticks a second, so advance(safety, 3) runs 60 ticks.
     */
    private static void advance(ClaimSafety safety, int seconds) {
        for (int i = 0; i < 20 * seconds; i++) safety.tick();
    }

    /**
     * Zeroes levels, points and the total before granting, so each stage starts from exactly the
     * amount given and not from whatever XP is left over.
     */
    private static void xp(ServerPlayer player, int amount) {
        player.setExperienceLevels(0);
        player.setExperiencePoints(0);
        player.totalExperience = 0;
        player.giveExperiencePoints(amount);
    }

    /**
     * Counts diamonds in slots 0 to 35 plus the offhand, because index 36 is mapped to
     * SLOT_OFFHAND; armor slots are not counted.
     */
    private static int diamonds(ServerPlayer player) {
        int total = 0;
        for (int i = 0; i <= 36; i++) {
            ItemStack stack = player.getInventory().getItem(i == 36 ? Inventory.SLOT_OFFHAND : i);
            if (stack.is(Items.DIAMOND)) total += stack.getCount();
        }
        return total;
    }

    /**
     * The x and z offsets decide which chunks the test uses, so chunks a and b are always 80
     * chunks away from the given origin.
     */
    static void run(GameTestHelper h, int x, int z) {
        var server = h.getLevel().getServer();
        var manager = ClaimManager.get(server);
        var safety = manager.safety();
        // These values are captured before anything is changed, so the finally block can restore
        // the exact prior configuration.
        var oldSafety = ClaimSafetySettings.current();
        var oldPayment = ClaimPayment.claims();
        int oldLimit = TelreRenConfig.MAX_CLAIMS.get();
        int oldRadius = TelreRenConfig.CLAIM_RADIUS.get();
        boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        ServerPlayer owner = h.makeMockServerPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        ServerPlayer opponent = h.makeMockServerPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        ServerPlayer restored = h.makeMockServerPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // Chunk b sits directly east of chunk a; adjacency is switched off below, so b can be
        // reserved on its own.
        ChunkPos a = new ChunkPos(x + 80, z + 80);
        ChunkPos b = new ChunkPos(x + 81, z + 80);
        // Multiplying by 16 and adding 8 centres the owner in chunk a, at height 90.
        owner.setPos(a.x() * 16 + 8, 90, a.z() * 16 + 8);
        // The opponent shares the owner's position and is only used as the other party in the
        // combat stage.
        opponent.setPos(owner.position());
        try {
            new ClaimSafetySettings(3, 2, 0).apply();
            TelreRenConfig.MAX_CLAIMS.set(16);
            TelreRenConfig.CLAIM_RADIUS.set(10);
            TelreRenConfig.REQUIRE_ADJACENT.set(false);

            // With a cost of 10 XP per chunk, the two-chunk batch below needs 20 but only 15 is
            // held. The whole batch returns "xp" and the balance stays 15.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
            TelreRenConfig.XP_COST.set(10);
            xp(owner, 15);
            check(h, manager.claimBatchStatus(owner, List.of(a, b)).equals("xp") && ClaimXp.balance(owner) == 15 && !safety.pending(owner),
                "Insufficient XP rejects the whole reservation before any debit");
            // A single chunk costs 10, so 15 drops to 5 as soon as the reservation is accepted.
            check(h, manager.claimBatchStatus(owner, List.of(a)).equals("reserved") && ClaimXp.balance(owner) == 5,
                "Accepted reservation immediately deducts its exact price");
            // Only 5 XP is left, so b is rejected while a stays the only pending chunk.
            check(h, manager.claimBatchStatus(owner, List.of(b)).equals("xp") && safety.pendingChunks(owner) == 1,
                "The same balance cannot back two reservations");
            // The second cancel and the recovery call must both do nothing, which is why the
            // balance is expected back at exactly 15 and not higher.
            safety.cancel(owner, "reservation_cancel");
            safety.cancel(owner, "reservation_cancel");
            safety.recoverPayments(owner);
            check(h, ClaimXp.balance(owner) == 15 && !safety.pending(owner),
                "Cancel and repeated recovery refund exactly once");

            // With doubling on, a costs the base 10 (40 to 30). Then b is priced as the second
            // pending chunk at 20 (30 to 10).
            TelreRenConfig.CLAIM_PRICE_DOUBLES.set(true);
            xp(owner, 40);
            check(h, manager.claimBatchStatus(owner, List.of(a)).equals("reserved") && ClaimXp.balance(owner) == 30,
                "First progressive reservation charges the base price");
            check(h, manager.claimBatchStatus(owner, List.of(b)).equals("reserved")
                    && ClaimXp.balance(owner) == 10 && safety.pendingChunks(owner) == 2,
                "A parallel reservation counts earlier pending chunks and charges the next doubled tier");
            // A single cancel returns both tiers, 10 + 20, bringing 10 back to 40.
            safety.cancel(owner, "reservation_cancel");
            check(h, ClaimXp.balance(owner) == 40, "Progressive reservation refunds restore every exact tier once");
            TelreRenConfig.CLAIM_PRICE_DOUBLES.set(false);

            // Reserving takes 10 from 100, and the balance is then reset to 0. The cancel must add
            // only the 10 deposit, giving 10 and not 100.
            xp(owner, 100);
            manager.claimBatchStatus(owner, List.of(a));
            xp(owner, 0);
            safety.cancel(owner, "reservation_cancel");
            check(h, ClaimXp.balance(owner) == 10, "Refund adds only the deposit to the current balance");
            // The reservation spends exactly the 10 held. After 3 simulated seconds at these
            // settings the claim must exist with 0 XP left.
            manager.claimBatchStatus(owner, List.of(a));
            advance(safety, 3);
            check(h, manager.at(h.getLevel(), a.x(), a.z()) != null && ClaimXp.balance(owner) == 0,
                "A fully paid reservation completes with zero remaining XP");
            safety.recoverPayments(owner);
            manager.unclaimBatchStatus(owner, List.of(a));
            safety.recoverPayments(owner);
            check(h, ClaimXp.balance(owner) == 0, "Completed claims never refund on recovery or later unclaim");

            // Two separate single-chunk reservations cost 10 each: 100 - 20 = 80.
            xp(owner, 100);
            manager.claimBatchStatus(owner, List.of(a));
            manager.claimBatchStatus(owner, List.of(b));
            check(h, ClaimXp.balance(owner) == 80, "Independent reservations each charge once");
            // Combat with the opponent must refund both deposits, bringing 80 back to 100.
            safety.fought(owner, opponent);
            check(h, ClaimXp.balance(owner) == 100 && !safety.pending(owner), "Combat refunds all paid reservations");
            advance(safety, 2);

            manager.claimBatchStatus(owner, List.of(a));
            // Posts the dimension-change event straight onto the event bus instead of moving the
            // player.
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(owner, Level.OVERWORLD, Level.NETHER));
            check(h, ClaimXp.balance(owner) == 100 && !safety.pending(owner), "Dimension changes refund before completion");

            manager.claimBatchStatus(owner, List.of(a));
            manager.claimBatchStatus(owner, List.of(b));
            // Calling stop twice checks that each of the two 10-XP deposits comes back only once.
            safety.stop();
            safety.stop();
            check(h, ClaimXp.balance(owner) == 100 && !safety.pending(owner),
                "Normal server stop refunds each pending deposit once");

            // Item mode with a cost of 3 diamonds. The named stack holds 2 and the emeralds in
            // slot 9 are not the currency, so the first attempt returns "items" and nothing is
            // taken.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM);
            TelreRenConfig.CLAIM_ITEM.set("minecraft:diamond");
            TelreRenConfig.CLAIM_ITEM_COST.set(3);
            var inventory = owner.getInventory();
            inventory.clearContent();
            ItemStack named = new ItemStack(Items.DIAMOND, 2);
            named.set(DataComponents.CUSTOM_NAME, Component.literal("Main hand payment"));
            ItemStack offhand = new ItemStack(Items.DIAMOND);
            offhand.set(DataComponents.CUSTOM_NAME, Component.literal("Offhand payment"));
            inventory.setItem(0, named.copy());
            inventory.setItem(9, new ItemStack(Items.EMERALD, 7));
            check(h, manager.claimBatchStatus(owner, List.of(a)).equals("items") && diamonds(owner) == 2 && !safety.pending(owner),
                "Insufficient item payment keeps every stack and creates no reservation");
            // Adding the named offhand diamond brings the total to 3, so the deposit takes both
            // slots and leaves the emeralds untouched.
            inventory.setItem(Inventory.SLOT_OFFHAND, offhand.copy());
            check(h, manager.claimBatchStatus(owner, List.of(a)).equals("reserved") && diamonds(owner) == 0
                    && inventory.getItem(9).getCount() == 7,
                "Deposit takes the exact item amount across main inventory and offhand");
            // The currency and cost are changed before the cancel; the refund must still return
            // the original named diamonds, not emeralds.
            TelreRenConfig.CLAIM_ITEM.set("minecraft:emerald");
            TelreRenConfig.CLAIM_ITEM_COST.set(9);
            safety.cancel(owner, "reservation_cancel");
            // ItemStack.matches compares the item, count and components, so the custom names must
            // survive the round trip.
            check(h, ItemStack.matches(inventory.getItem(0), named) && ItemStack.matches(inventory.getItem(Inventory.SLOT_OFFHAND), offhand)
                    && inventory.getItem(9).getCount() == 7,
                "Refund preserves item components, amount and original currency after an admin change");

            // At a cost of 2 the deposit takes the named pair. Every slot is then filled with
            // stone, so the logout refund has nowhere to go.
            TelreRenConfig.CLAIM_ITEM.set("minecraft:diamond");
            TelreRenConfig.CLAIM_ITEM_COST.set(2);
            inventory.clearContent();
            inventory.setItem(0, named.copy());
            manager.claimBatchStatus(owner, List.of(a));
            for (int i = 0; i <= 36; i++) inventory.setItem(i == 36 ? Inventory.SLOT_OFFHAND : i, new ItemStack(Items.STONE, 64));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(owner));
            check(h, diamonds(owner) == 0 && !safety.pending(owner),
                "Full inventory queues the logout refund without deleting or dropping it");
            // Copies the owner's PlayerPersisted data onto a separate player, so recovery runs
            // from saved data alone.
            var saved = owner.getPersistentData().getCompoundOrEmpty("PlayerPersisted").copy();
            restored.getPersistentData().put("PlayerPersisted", saved);
            for (int i = 0; i <= 36; i++) restored.getInventory().setItem(i == 36 ? Inventory.SLOT_OFFHAND : i, new ItemStack(Items.STONE, 64));
            safety.recoverPayments(restored);
            check(h, diamonds(restored) == 0, "Restored deposit waits while the inventory is still full");
            // Registers the restored player in the server's UUID map, so the tick-driven retry can
            // reach it once slot 5 is freed.
            server.getPlayerList().getPlayersByUUID().put(restored.getUUID(), restored);
            restored.getInventory().setItem(5, ItemStack.EMPTY);
            advance(safety, 1);
            check(h, ItemStack.matches(restored.getInventory().getItem(5), named),
                "Automatic retry delivers the saved exact stack when space becomes available");
            // More ticks and another recovery call must leave exactly the 2 diamonds already
            // delivered.
            advance(safety, 2);
            safety.recoverPayments(restored);
            check(h, diamonds(restored) == 2, "Saved refunds and repeated ticks cannot duplicate items");
            // Clears this stage's state so the death stage begins without the saved item refund or
            // the extra player.
            server.getPlayerList().getPlayersByUUID().remove(restored.getUUID());
            owner.getPersistentData().remove("PlayerPersisted");
            inventory.clearContent();

            // The reservation takes 10 of 100, and setting health to 0 then ticking once must
            // cancel it. The 10 XP is not given back to the dead owner, so the owner stays at 90.
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
            xp(owner, 100);
            manager.claimBatchStatus(owner, List.of(a));
            owner.setHealth(0);
            advance(safety, 1);
            check(h, !safety.pending(owner) && ClaimXp.balance(owner) == 90,
                "Death cancels the reservation but does not return XP to the dead entity");
            // A fresh ServerPlayer with the same profile stands in for the respawned player, and
            // it receives the owner's PlayerPersisted data.
            ServerPlayer respawned = new ServerPlayer(server, h.getLevel(), owner.getGameProfile(), ClientInformation.createDefault());
            respawned.getPersistentData().put("PlayerPersisted", owner.getPersistentData().getCompoundOrEmpty("PlayerPersisted"));
            // The true flag marks the clone as following a death; the respawn event then receives
            // the 10-XP deposit.
            NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, owner, true));
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned, false));
            check(h, ClaimXp.balance(respawned) == 10 && ClaimXp.balance(owner) == 90,
                "Clone and respawn move the pending payment to the new player without touching lost XP");
            // Calling recovery again must leave the respawned balance at 10.
            safety.recoverPayments(respawned);
            check(h, ClaimXp.balance(respawned) == 10, "Respawn refund cannot run twice");

            LoggerFactory.getLogger(ClaimReservationPaymentGameTests.class).info(
                "BETTER_CLAIM_RESERVATION_PAYMENTS_PASSED: upfront XP/items, atomic rejection, no double charges/refunds, combat/dimension/stop refunds, exact item components, full inventory, saved NBT recovery, automatic retry and death/respawn transfer");
        } finally {
            // The cleanup runs even after a failed check: it unregisters the extra player, revives
            // the owner and cancels any reservation still pending.
            server.getPlayerList().getPlayersByUUID().remove(restored.getUUID());
            owner.setHealth(20);
            safety.cancel(owner, "reservation_cancel");
            new ClaimSafetySettings(0, 0, 0).apply();
            // Unclaims whichever of a and b is still claimed; checking first skips chunks that
            // were never completed.
            for (ChunkPos pos : List.of(a, b)) if (manager.at(h.getLevel(), pos.x(), pos.z()) != null) manager.unclaimBatchStatus(owner, List.of(pos));
            oldSafety.apply();
            TelreRenConfig.MAX_CLAIMS.set(oldLimit);
            TelreRenConfig.CLAIM_RADIUS.set(oldRadius);
            TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
            // Rebuilds each payment setting from the ClaimPayment snapshot taken before the test.
            TelreRenConfig.CLAIM_PAYMENT.set(oldPayment.mode());
            TelreRenConfig.XP_COST.set(oldPayment.xp());
            TelreRenConfig.CLAIM_ITEM.set(oldPayment.itemId());
            TelreRenConfig.CLAIM_ITEM_COST.set(oldPayment.items());
            TelreRenConfig.CLAIM_PRICE_DOUBLES.set(oldPayment.doubling());
        }
    }
}
