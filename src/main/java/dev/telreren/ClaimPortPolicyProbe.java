/*
 * Exercises the claim system end to end on a live server and fails with an IllegalStateException
 * on the first broken expectation. The policy test claims two separate bases for a synthetic owner
 * and drives permission and rule edits through the same request handler a client would use. It
 * then layers server rules over owner settings, including a delayed PvP switch and a full
 * allow/deny matrix. The reservation test checks XP and item payments, refunds and delayed claim
 * completion. Each test saves the config values and server rules it changes and restores them in
 * its finally block.
 */
package dev.telreren;

import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimSafety;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimXp;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class ClaimPortPolicyProbe {
	private ClaimPortPolicyProbe() {}

	/**
	 * Probe assertion: any false condition aborts the whole run, so the later checks and the
	 * success log are skipped while the finally cleanup still runs.
	 */
	private static void check(boolean condition, String message) {
		if (!condition) throw new IllegalStateException(message);
	}

	/**
	 * Sends one policy action for the claim's dimension, chunk and area, as if it came from the
	 * actor's client, and returns the snapshot the handler replies with.
	 */
	private static ClaimPolicySnapshotPayload send(ServerPlayer actor, ClaimEntry claim, ClaimPolicyActionPayload.Action action, String subject, String key, String value) {
		ArrayList<ClaimPolicySnapshotPayload> replies = new ArrayList<>();
		ClaimPolicyNetwork.process(actor, new ClaimPolicyActionPayload(1, action, claim.dimension, claim.x, claim.z, claim.area, subject, key, value), replies::add);
		// Zero replies or several replies both count as a failure.
		check(replies.size() == 1, "Policy request must have one response");
		return replies.getFirst();
	}

	public static void run(ServerLevel level, ServerPlayer visitor, BlockPos pos) {
		ServerPlayer owner = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "PolicyOwner"), ClientInformation.createDefault());
		// Shifting a block coordinate right by 4 gives its chunk index; block x 100 gives chunk 6,
		// and the offset of 80 moves the test to chunk 86.
		int x = (pos.getX() >> 4) + 80;
		int z = (pos.getZ() >> 4) + 80;
		// Places the owner at the centre of that chunk at height 90; chunk 86 gives block 86 * 16
		// + 8.5 = 1384.5.
		owner.setPos(x * 16 + 8.5, 90, z * 16 + 8.5);

		ClaimManager manager = ClaimManager.get(level.getServer());
		ClaimSavedData data = level.getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
		// Server rules and the five config values are captured here so the finally block can
		// restore them.
		ClaimServerRules oldRules = data.serverRules();
		int oldCost = TelreRenConfig.XP_COST.get();
		int oldDelay = TelreRenConfig.CLAIM_DELAY.get();
		int oldPvpDelay = TelreRenConfig.PVP_DELAY.get();
		int oldLimit = TelreRenConfig.MAX_CLAIMS.get();
		boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
		List<ChunkPos> first = List.of(new ChunkPos(x, z));
		// The second base is three chunks east, leaving two unclaimed chunks between the bases;
		// this only works because adjacency is switched off below.
		List<ChunkPos> second = List.of(new ChunkPos(x + 3, z));
		try {
			TelreRenConfig.XP_COST.set(0);
			TelreRenConfig.CLAIM_DELAY.set(0);
			TelreRenConfig.MAX_CLAIMS.set(30);
			TelreRenConfig.REQUIRE_ADJACENT.set(false);
			// Starting from factory defaults keeps rules left over from earlier runs out of the
			// checks.
			data.serverRules(ClaimServerRules.factoryDefaults());
			check("claimed".equals(manager.claimBatchStatus(owner, first)), "First base must be claimable");
			check("claimed".equals(manager.claimBatchStatus(owner, second)), "Separate base must be claimable");
			ClaimEntry a = manager.at(level, x, z);
			ClaimEntry b = manager.at(level, x + 3, z);
			// Both lookups must succeed, and the bases must get distinct area IDs, because policy
			// is stored per area.
			check(a != null && b != null && !a.area.equals(b.area), "Separated bases need independent area IDs");
			// Two areas still count as two claims against one owner's limit.
			check(manager.count(owner.getUUID()) == 2, "Separated bases share one owner limit");

			check(!manager.may(visitor, level, x, z, ClaimPermission.BREAK), "Visitors cannot break by default");
			check("updated".equals(send(owner, a, ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", "break", "true").status()), "Owner can grant visitor rights");
			// The failure message dumps both areas' visitor policies and the visitor's roles so
			// that a cross-area leak can be diagnosed from the log.
			check(manager.may(visitor, level, x, z, ClaimPermission.BREAK) && !manager.may(visitor, level, x + 3, z, ClaimPermission.BREAK), "One base's permissions must not leak into another base: a=" + manager.may(visitor, level, x, z, ClaimPermission.BREAK) + " b=" + manager.may(visitor, level, x + 3, z, ClaimPermission.BREAK) + " a-policy=" + a.policy.visitors() + " b-policy=" + b.policy.visitors() + " a-role=" + manager.role(visitor, a) + " b-role=" + manager.role(visitor, b));

			check("not_owner".equals(send(visitor, a, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Intruders").status()), "Visitor cannot create a group");
			check("updated".equals(send(owner, b, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Builders").status()), "Owner can create a group");
			// The group created on base b is its first group, so its id is taken from the head of
			// the list.
			String group = b.policy.groups().getFirst().id();
			check("updated".equals(send(owner, b, ClaimPolicyActionPayload.Action.GROUP_RIGHT, group, "break", "false").status()), "Owner can deny a group right");
			// Makes the visitor a MEMBER of b only; a keeps treating them as a visitor.
			manager.trust(owner, b, visitor, ClaimRole.MEMBER);
			String knownName = "Policy" + visitor.getUUID().toString().substring(0, 8);
			// Rewrites only the visitor's member record with a predictable display name, keeping
			// its id and role, so the name-based group add below can resolve the player.
			b.members.replaceAll(member -> member.id().equals(visitor.getStringUUID()) ? new ClaimEntry.Member(member.id(), knownName, member.role()) : member);
			check("updated".equals(send(owner, b, ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER, group, "", knownName).status()), "Owner can add a known player directly to a group");
			// The group's denial of break beats the right the visitor has as a member.
			check(!manager.may(visitor, level, x + 3, z, ClaimPermission.BREAK), "Group denial overrides member's default right");
			check("updated".equals(send(owner, b, ClaimPolicyActionPayload.Action.PERSON_RIGHT, visitor.getStringUUID(), "break", "true").status()), "Owner can grant a personal exception");
			check(manager.may(visitor, level, x + 3, z, ClaimPermission.BREAK), "Personal allow overrides group denial");
			// A new player object with the same UUID but the stored name stands in for a rejoin;
			// every check must resolve through the UUID.
			ServerPlayer rejoined = new ServerPlayer(level.getServer(), level, new GameProfile(visitor.getUUID(), knownName), ClientInformation.createDefault());
			check(manager.role(rejoined, b) == ClaimRole.MEMBER
				&& b.policy.person(rejoined.getStringUUID()).groups().contains(group)
				&& b.allows(rejoined.getStringUUID(), manager.role(rejoined, b), ClaimPermission.BREAK)
				&& manager.role(rejoined, a) == ClaimRole.VISITOR, "Replacement identity must retain its member, group and personal policy by UUID");
			// Discarded at once so the extra player does not stay in the level.
			rejoined.discard();

			// Forces PvP on with ALLOW and locks break to DENY server-wide.
			data.serverRules(data.serverRules()
				.change(ClaimRule.PVP, new ClaimServerRules.Setting(true, ClaimServerRules.Mode.ALLOW))
				.changePermission(ClaimPermission.BREAK, ClaimServerRules.Mode.DENY));
			// Forced PvP holds in both bases, for the owner and the visitor alike.
			check(manager.may(owner, level, x, z, ClaimPermission.PVP) && manager.may(visitor, level, x + 3, z, ClaimPermission.PVP), "Forced PvP applies to owner and visitor in every claimed area");
			check(!manager.may(visitor, level, x + 3, z, ClaimPermission.BREAK), "Server denial overrides a personal allow");
			// A locked right answers rule_locked even to the owner.
			check("rule_locked".equals(send(owner, b, ClaimPolicyActionPayload.Action.PERSON_RIGHT, visitor.getStringUUID(), "break", "true").status()), "A client cannot change a server-locked right");
			check("rule_locked".equals(send(owner, a, ClaimPolicyActionPayload.Action.RULE, "", "pvp", "false").status()), "A client cannot disable forced PvP");
			data.serverRules(ClaimServerRules.factoryDefaults());
			// Restores default rules first so the owner may edit PvP again, then sets a delay of 2
			// so the change must wait.
			TelreRenConfig.PVP_DELAY.set(2);
			check("pvp_pending".equals(send(owner, a, ClaimPolicyActionPayload.Action.RULE, "", "pvp", "true").status()) && !manager.may(visitor, level, x, z, ClaimPermission.PVP), "An owner's PvP change must not apply before its safety delay");
			// Sixty safety ticks must be enough to pass the 2-unit delay; the check then confirms
			// PvP turned on only in base a.
			for (int tick = 0; tick < 60; tick++) manager.safety().tick();
			check(manager.may(visitor, level, x, z, ClaimPermission.PVP) && !manager.may(visitor, level, x + 3, z, ClaimPermission.PVP),
				"PvP must activate after the delay only in the selected area: a=" + manager.may(visitor, level, x, z, ClaimPermission.PVP)
					+ " b=" + manager.may(visitor, level, x + 3, z, ClaimPermission.PVP)
					+ " pending=" + manager.safety().pvpSeconds(a)
					+ " policy=" + a.policy.rules()
					+ " same=" + (manager.at(a.dimension, a.x, a.z) == a)
					+ " configurable=" + manager.serverRules().configurable(ClaimRule.PVP));
			// Block at the centre of chunk (x, z) at height 90, used for area-rule lookups inside
			// base a.
			BlockPos center = new BlockPos(x * 16 + 8, 90, z * 16 + 8);
			int testedRights = 0;
			// Tests every permission except PvP, which has its own delay path, under both forced
			// modes.
			for (ClaimPermission permission : ClaimPermission.values()) {
				if (permission == ClaimPermission.PVP) continue;
				for (ClaimServerRules.Mode mode : List.of(ClaimServerRules.Mode.ALLOW, ClaimServerRules.Mode.DENY)) {
					boolean allowed = mode == ClaimServerRules.Mode.ALLOW;
					// Saves the opposite of the forced outcome as the owner's visitor setting, so
					// a passing check proves the server rule won. For ALLOW the owner stores a
					// deny.
					manager.policy(a, a.policy.base(false, permission.key(), !allowed));
					data.serverRules(ClaimServerRules.factoryDefaults().changePermission(permission, mode));
					check(manager.may(visitor, level, x, z, permission) == allowed, "Server must enforce " + permission + " in mode " + mode);
					// Snapshot of the policy used to confirm that a rejected edit left it
					// unchanged.
					var before = a.policy;
					check("rule_locked".equals(send(owner, a, ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", permission.key(), Boolean.toString(!allowed)).status()) && a.policy.equals(before),
						"Owner must not edit locked right " + permission + " in mode " + mode);
					// With the lock released, the owner's saved setting (the opposite of the mode)
					// must take effect again.
					data.serverRules(ClaimServerRules.factoryDefaults());
					check(manager.may(visitor, level, x, z, permission) == !allowed, "Released right must restore the saved owner setting: " + permission);
				}
				testedRights++;
			}
			int testedRules = 0;
			// The same matrix for area rules, read through manager.rule at the centre block.
			for (ClaimRule rule : ClaimRule.values()) {
				if (rule == ClaimRule.PVP) continue;
				for (ClaimServerRules.Mode mode : List.of(ClaimServerRules.Mode.ALLOW, ClaimServerRules.Mode.DENY)) {
					boolean allowed = mode == ClaimServerRules.Mode.ALLOW;
					manager.policy(a, a.policy.rule(rule.key(), !allowed));
					// The forced setting pairs the owner's value with the mode; the mode, not that
					// value, must decide the outcome.
					data.serverRules(ClaimServerRules.factoryDefaults().change(rule, new ClaimServerRules.Setting(!allowed, mode)));
					check(manager.rule(level, center, rule) == allowed, "Server must enforce " + rule + " in mode " + mode);
					var before = a.policy;
					check("rule_locked".equals(send(owner, a, ClaimPolicyActionPayload.Action.RULE, "", rule.key(), Boolean.toString(!allowed)).status()) && a.policy.equals(before),
						"Owner must not edit locked area rule " + rule + " in mode " + mode);
					data.serverRules(ClaimServerRules.factoryDefaults());
					check(manager.rule(level, center, rule) == !allowed, "Released area rule must restore the saved owner setting: " + rule);
				}
				testedRules++;
			}
			// testedRights and testedRules count the permissions and rules checked; the literal 2
			// is the two forced modes per entry.
			LoggerFactory.getLogger(ClaimPortPolicyProbe.class).info("BETTER_CLAIM_PORT_MATRIX_TEST_PASSED: rights={}, rules={}, forced_modes=2", testedRights, testedRules);
			LoggerFactory.getLogger(ClaimPortPolicyProbe.class).info("BETTER_CLAIM_PORT_POLICY_TEST_PASSED");
		} finally {
			// Cancels any pending PvP switch while the claim can still be found, before the areas
			// are removed.
			ClaimEntry firstClaim = manager.at(level, x, z);
			if (firstClaim != null) manager.safety().cancelPvp(firstClaim);
			data.serverRules(oldRules);
			// Unclaims only what exists, so cleanup also works when the test failed before
			// claiming.
			if (manager.at(level, x, z) != null) manager.unclaimBatchStatus(owner, first);
			if (manager.at(level, x + 3, z) != null) manager.unclaimBatchStatus(owner, second);
			TelreRenConfig.XP_COST.set(oldCost);
			TelreRenConfig.CLAIM_DELAY.set(oldDelay);
			TelreRenConfig.PVP_DELAY.set(oldPvpDelay);
			TelreRenConfig.MAX_CLAIMS.set(oldLimit);
			TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
			owner.discard();
		}
	}

	/**
	 * Resets levels, points and the total to zero before granting, so the balance equals amount
	 * exactly.
	 */
	private static void xp(ServerPlayer player, int amount) {
		player.setExperienceLevels(0);
		player.setExperiencePoints(0);
		player.totalExperience = 0;
		player.giveExperiencePoints(amount);
	}

	/**
	 * Counts diamonds in main slots 0 to 35 plus the offhand, which the loop reaches by mapping
	 * index 36 to SLOT_OFFHAND.
	 */
	private static int diamonds(ServerPlayer player) {
		int count = 0;
		for (int slot = 0; slot <= 36; slot++) {
			ItemStack stack = player.getInventory().getItem(slot == 36 ? Inventory.SLOT_OFFHAND : slot);
			if (stack.is(Items.DIAMOND)) count += stack.getCount();
		}
		return count;
	}

	/**
	 * Checks the XP and item payment paths of delayed claims: charging up front, rejection without
	 * charging, refunds, and price doubling.
	 */
	public static void runReservation(ServerLevel level, BlockPos pos) {
		ServerPlayer owner = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "PaidClaimOwner"), ClientInformation.createDefault());
		// A 120-chunk offset keeps these claims away from the policy test's chunks; a and b are
		// adjacent chunks.
		int x = (pos.getX() >> 4) + 120, z = (pos.getZ() >> 4) + 120;
		owner.setPos(x * 16 + 8.5, 90, z * 16 + 8.5);
		ClaimManager manager = ClaimManager.get(level.getServer());
		ClaimSafety safety = manager.safety();
		List<ChunkPos> a = List.of(new ChunkPos(x, z)), b = List.of(new ChunkPos(x + 1, z));
		int oldDelay = TelreRenConfig.CLAIM_DELAY.get();
		int oldCost = TelreRenConfig.XP_COST.get();
		int oldLimit = TelreRenConfig.MAX_CLAIMS.get();
		int oldItems = TelreRenConfig.CLAIM_ITEM_COST.get();
		String oldItem = TelreRenConfig.CLAIM_ITEM.get();
		boolean oldDoubling = TelreRenConfig.CLAIM_PRICE_DOUBLES.get();
		boolean oldAdjacent = TelreRenConfig.REQUIRE_ADJACENT.get();
		ClaimPayment.Mode oldMode = TelreRenConfig.CLAIM_PAYMENT.get();
		try {
			// A claim delay of 2 makes claims go through a pending reservation instead of
			// completing at once.
			TelreRenConfig.CLAIM_DELAY.set(2);
			TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.XP);
			TelreRenConfig.XP_COST.set(10);
			TelreRenConfig.MAX_CLAIMS.set(30);
			TelreRenConfig.CLAIM_PRICE_DOUBLES.set(false);
			TelreRenConfig.REQUIRE_ADJACENT.set(false);
			xp(owner, 15);
			// At 10 XP per chunk the two-chunk batch costs 20, more than 15, so nothing is charged
			// and nothing is reserved.
			check("xp".equals(manager.claimBatchStatus(owner, List.of(a.getFirst(), b.getFirst()))) && ClaimXp.balance(owner) == 15 && !safety.pending(owner), "Insufficient XP must reject the whole batch without charging");
			// Reserving a charges 10, leaving 5, but the chunk stays unclaimed until the delay has
			// passed.
			check("reserved".equals(manager.claimBatchStatus(owner, a)) && ClaimXp.balance(owner) == 5 && safety.pendingChunks(owner) == 1
				&& manager.at(level, x, z) == null, "Reservation must charge immediately without protecting the chunk early");
			// The remaining 5 cannot pay for b's 10; the earlier payment is not reused.
			check("xp".equals(manager.claimBatchStatus(owner, b)) && ClaimXp.balance(owner) == 5, "One XP balance cannot fund two pending reservations");
			safety.cancel(owner, "reservation_cancel");
			safety.recoverPayments(owner);
			// After the cancel and the payment recovery the balance must be back to 15 exactly,
			// not refunded twice.
			check(ClaimXp.balance(owner) == 15 && !safety.pending(owner), "Cancellation must refund once");

			TelreRenConfig.CLAIM_PRICE_DOUBLES.set(true);
			xp(owner, 40);
			// With doubling on, the first chunk costs the base 10: 40 becomes 30.
			check("reserved".equals(manager.claimBatchStatus(owner, a)) && ClaimXp.balance(owner) == 30, "First progressive reservation must charge its base price");
			// The pending chunk counts as owned, so b costs 20: 30 becomes 10.
			check("reserved".equals(manager.claimBatchStatus(owner, b)) && ClaimXp.balance(owner) == 10, "Pending chunks must count toward the next doubled price");
			safety.cancel(owner, "reservation_cancel");
			// The refund returns both tiers, 10 + 20, so the balance is back to 40.
			check(ClaimXp.balance(owner) == 40, "Cancellation must refund both exact price tiers");
			TelreRenConfig.CLAIM_PRICE_DOUBLES.set(false);
			xp(owner, 10);
			check("reserved".equals(manager.claimBatchStatus(owner, a)) && ClaimXp.balance(owner) == 0, "Fully paid reservation may leave zero XP");
			// Ticks until the reservation completes, capped at 60 steps.
			for (int tick = 0; tick < 60 && safety.pending(owner); tick++) safety.tick();
			check(manager.at(level, x, z) != null && ClaimXp.balance(owner) == 0 && !safety.pending(owner), "Reservation must complete without charging a second time");
			check("removed".equals(manager.unclaimBatchStatus(owner, a)), "Completed claim can be removed");

			TelreRenConfig.CLAIM_PAYMENT.set(ClaimPayment.Mode.ITEM);
			TelreRenConfig.CLAIM_ITEM.set("minecraft:diamond");
			TelreRenConfig.CLAIM_ITEM_COST.set(3);
			var inventory = owner.getInventory();
			inventory.clearContent();
			// Two diamonds fall one short of the cost of 3.
			inventory.setItem(0, new ItemStack(Items.DIAMOND, 2));
			check("items".equals(manager.claimBatchStatus(owner, a)) && diamonds(owner) == 2, "Insufficient items must keep the original stack");
			inventory.setItem(Inventory.SLOT_OFFHAND, new ItemStack(Items.DIAMOND));
			// Taking 2 from slot 0 and 1 from the offhand must empty both.
			check("reserved".equals(manager.claimBatchStatus(owner, a)) && diamonds(owner) == 0, "Item deposit must use main inventory and offhand exactly once");
			safety.cancel(owner, "reservation_cancel");
			check(diamonds(owner) == 3 && manager.at(level, x, z) == null, "Cancelling an item reservation must return all items without creating a claim");
			LoggerFactory.getLogger(ClaimPortPolicyProbe.class).info("BETTER_CLAIM_PORT_RESERVATION_TEST_PASSED");
		} finally {
			// Cancelling again is harmless if nothing is pending and releases any reservation a
			// failed check left behind.
			safety.cancel(owner, "reservation_cancel");
			if (manager.at(level, x, z) != null) manager.unclaimBatchStatus(owner, a);
			if (manager.at(level, x + 1, z) != null) manager.unclaimBatchStatus(owner, b);
			owner.discard();
			TelreRenConfig.CLAIM_DELAY.set(oldDelay);
			TelreRenConfig.XP_COST.set(oldCost);
			TelreRenConfig.MAX_CLAIMS.set(oldLimit);
			TelreRenConfig.CLAIM_ITEM_COST.set(oldItems);
			TelreRenConfig.CLAIM_ITEM.set(oldItem);
			TelreRenConfig.CLAIM_PRICE_DOUBLES.set(oldDoubling);
			TelreRenConfig.REQUIRE_ADJACENT.set(oldAdjacent);
			owner.discard();
			TelreRenConfig.CLAIM_PAYMENT.set(oldMode);
		}
	}
}
