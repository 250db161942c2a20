/*
 * Checks one player's separate bases in a single game test: chunks claimed apart from existing
 * land form new areas with their own names, rights and sharing, while every area draws on one
 * chunk limit and one per-chunk XP charge. run saves the settings it touches, then sets a
 * one-second claim delay, XP pricing at 10 per chunk and a limit of 3. It claims home, farm and a
 * chunk south of home in that order, checking identity, permissions and balance after each. It
 * then raises the limit, tries the adjacency switch and claims a two-chunk remote base. The
 * finally block cancels reservations, zeroes delays, unclaims every test chunk and restores the
 * saved values.
 */
package dev.telreren.testing;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimXp;

import java.util.List;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;

import org.slf4j.LoggerFactory;

final class ClaimSeparateBasesGameTests {
    private static void check(GameTestHelper h, boolean value, String message) {
        h.assertTrue(value, message);
    }

    /**
     * Twenty ticks make one second, which matches the claim delay applied in run, so one call
     * completes a pending reservation.
     */
    private static void finishReservation(ClaimSafety safety) {
        for (int i = 0; i < 20; i++) safety.tick();
    }

    static void run(GameTestHelper h, int x, int z) {
        ServerLevel level = h.getLevel();
        ClaimManager manager = ClaimManager.get(level.getServer());
        ClaimSavedData data = level.getDataStorage().computeIfAbsent(ClaimSavedData.FACTORY, "better_claim_claims");
        ClaimSafetySettings savedSafety = ClaimSafetySettings.current();
        ClaimServerRules savedRules = data.serverRules();
        ClaimPayment.Mode savedMode = TelreRenConfig.CLAIM_PAYMENT.get();
        int savedLimit = TelreRenConfig.MAX_CLAIMS.get();
        int savedCost = TelreRenConfig.XP_COST.get();
        boolean savedAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
        ServerPlayer owner = ReferenceShortTests.player(h, GameType.SURVIVAL);
        ServerPlayer friend = ReferenceShortTests.player(h, GameType.SURVIVAL);
        // home, farm and remoteA lie two chunks apart along x, so farm and remoteA touch no
        // earlier claim; homeSouth borders home, and remoteB borders remoteA.
        ChunkPos home = new ChunkPos(x + 4, z + 4);
        ChunkPos farm = new ChunkPos(x + 6, z + 4);
        ChunkPos homeSouth = new ChunkPos(home.x, home.z + 1);
        ChunkPos remoteA = new ChunkPos(x + 8, z + 4);
        ChunkPos remoteB = new ChunkPos(remoteA.x, remoteA.z + 1);
        owner.setPos(home.x * 16 + 8, 90, home.z * 16 + 8);
        friend.setPos(owner.position());
        try {
            TelreRenConfig.REQUIRE_ADJACENT.set(false);
            TelreRenConfig.MAX_CLAIMS.set(3);
            TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
            TelreRenConfig.XP_COST.set(10);
            // Only the claim delay is nonzero, so no combat lock or PvP wait gets in the way.
            new ClaimSafetySettings(1, 0, 0).apply();
            data.serverRules(ClaimServerRules.EMPTY);
            // 100 XP covers all five 10-point chunks claimed below.
            owner.giveExperiencePoints(100);
            long balance = ClaimXp.balance(owner);

            check(h, manager.claimBatchStatus(owner, List.of(home)).equals("reserved"), "First base reserves normally");
            finishReservation(manager.safety());
            ClaimEntry first = manager.at(level, home.x, home.z);
            check(h, first != null, "First base completes");
            // The name, a visitor BREAK right and the friend's membership are set on home only, so
            // the checks below can see whether any of them leaks into farm.
            manager.setName(owner, first, "Home");
            manager.setRight(owner, first, ClaimRole.VISITOR, ClaimPermission.BREAK, true);
            manager.trust(owner, first, friend, ClaimRole.MEMBER);

            check(h, manager.previewClaim(owner, List.of(farm)).equals("ok"), "Second base does not require a connection or five free chunks");
            check(h, manager.claimBatchStatus(owner, List.of(farm)).equals("reserved"), "Separate bases still require the reservation delay");
            // Farm is charged at once, bringing the total to balance - 20, yet stays unclaimed
            // until the delay ends.
            check(h, manager.at(level, farm.x, farm.z) == null && ClaimXp.balance(owner) == balance - 20L, "Second base is paid immediately but not protected early");
            finishReservation(manager.safety());
            ClaimEntry second = manager.at(level, farm.x, farm.z);
            check(h, second != null && !first.area.equals(second.area), "Second base gets its own area identity");
            manager.setName(owner, second, "Farm");
            check(h, first.name.equals("Home") && second.name.equals("Farm"), "Bases keep independent names");
            check(h, manager.role(friend, first) == ClaimRole.MEMBER && manager.role(friend, second) == ClaimRole.VISITOR,
                    "Sharing one base does not share the other");
            // The friend may break in home but not in farm, because the visitor BREAK right
            // granted on home does not reach the second area.
            check(h, manager.may(friend, level, first.x, first.z, ClaimPermission.BREAK)
                    && !manager.may(friend, level, second.x, second.z, ClaimPermission.BREAK), "Rights remain independent between bases");
            check(h, manager.count(owner.getUUID()) == 2 && ClaimXp.balance(owner) == balance - 20L,
                    "Both bases use one combined allowance and pay per chunk");
            check(h, manager.previewClaim(friend, List.of(farm)).equals("already_claimed"),
                    "Separate bases cannot overwrite another owner's land");

            // homeSouth touches home, so after completion it joins home's area and takes its name
            // and the friend's membership instead of starting a third base.
            check(h, manager.claimBatchStatus(owner, List.of(homeSouth)).equals("reserved"), "Existing bases can expand normally");
            finishReservation(manager.safety());
            ClaimEntry expanded = manager.at(level, homeSouth.x, homeSouth.z);
            check(h, expanded != null && expanded.area.equals(first.area) && expanded.name.equals("Home")
                    && manager.role(friend, expanded) == ClaimRole.MEMBER, "Expansion inherits that base's identity and sharing");

            // With three chunks held and a limit of 3, the preview reports limit and takes
            // nothing, leaving balance - 30.
            check(h, manager.previewClaim(owner, List.of(remoteA)).equals("limit") && ClaimXp.balance(owner) == balance - 30L,
                    "New bases cannot bypass the combined chunk limit or charge failed claims");
            TelreRenConfig.MAX_CLAIMS.set(5);
            TelreRenConfig.REQUIRE_ADJACENT.set(true);
            // With the limit at 5 and adjacency required, remoteA touches no claim and is refused
            // as adjacent. The chunk south of farm touches the second base and still previews ok.
            check(h, manager.previewClaim(owner, List.of(remoteA)).equals("adjacent"), "Admin can disallow additional disconnected bases");
            check(h, manager.previewClaim(owner, List.of(new ChunkPos(farm.x, farm.z + 1))).equals("ok"),
                    "Admin adjacency still allows expansion of an existing second base");

            TelreRenConfig.REQUIRE_ADJACENT.set(false);
            // Two touching chunks reserved together, with no claimed neighbour, become one new
            // area. The count reaches 5, the full limit, and the balance reaches balance - 50.
            check(h, manager.claimBatchStatus(owner, List.of(remoteA, remoteB)).equals("reserved"),
                    "A disconnected multi-chunk selection can start another base");
            finishReservation(manager.safety());
            ClaimEntry third = manager.at(level, remoteA.x, remoteA.z);
            check(h, third != null && !third.area.equals(first.area) && !third.area.equals(second.area)
                    && manager.at(level, remoteB.x, remoteB.z).area.equals(third.area),
                    "Selected neighboring chunks form a single new area");
            check(h, manager.count(owner.getUUID()) == 5 && ClaimXp.balance(owner) == balance - 50L,
                    "All bases share the limit and exact payment total");
            LoggerFactory.getLogger(ClaimSeparateBasesGameTests.class).info("BETTER_CLAIM_SEPARATE_BASES_PASSED: nearby independent bases, per-area names/rights/sharing, shared limits and costs, reservations, expansion and admin restriction");
        } finally {
            // Cleanup cancels any reservation and zeroes the delays before unclaiming each test
            // chunk. The saved rules, settings and config are restored last.
            manager.safety().cancel(owner, "reservation_cancel");
            new ClaimSafetySettings(0, 0, 0).apply();
            for (ChunkPos cell : List.of(home, farm, homeSouth, remoteA, remoteB)) manager.unclaimBatchStatus(owner, List.of(cell));
            data.serverRules(savedRules);
            savedSafety.apply();
            TelreRenConfig.CLAIM_PAYMENT.set(savedMode);
            TelreRenConfig.MAX_CLAIMS.set(savedLimit);
            TelreRenConfig.XP_COST.set(savedCost);
            TelreRenConfig.REQUIRE_ADJACENT.set(savedAdjacent);
        }
    }
}
