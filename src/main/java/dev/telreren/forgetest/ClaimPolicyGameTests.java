/*
 * Runs claim-policy game tests against a live server. run registers a two-chunk claim area owned
 * by one test player and sends policy actions through ClaimPolicyNetwork.process. After each
 * action it asserts the reply status, the ClaimPolicy stored on both chunks and the ClaimManager
 * decisions that result. The helper methods cover repeated sharing edits with UPDATED events,
 * resets, administrator locks in both forced modes, PvP damage, fine-grained interactions, and
 * environment hooks reached through Forge events or reflection. Most helpers save the rules,
 * policies or config values they change and restore them in finally blocks, and run removes both
 * claims at the end. The helpers expect the claim pair and position that run sets up, so they are
 * only called from run after both claims are added.
 */
package dev.telreren.forgetest;

import com.mojang.serialization.JsonOps;

import dev.telreren.TelreRenConfig;
import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimMapIdentityPayload;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimServerRulesPayload;
import dev.telreren.protection.ClaimEnvironmentProtection;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DropperBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;

/**
 * Package-private holder of static test steps. It keeps no state of its own apart from the request
 * counter. Claims and server rules are read from and written to the overworld's ClaimSavedData,
 * which every step fetches again.
 */
final class ClaimPolicyGameTests {
    /**
     * Shared request id counter. send, the stale reset request and the legacy requests in
     * allServerModes pre-increment it, so each of those payloads carries an id one higher than the
     * last. A few hand-built payloads use fixed ids such as 900, 42, 999 and 1000 instead.
     */
    private static int request;

    /**
     * Wraps GameTestHelper.assertTrue so that every assertion in this class is a boolean plus a
     * plain message. A false value fails the running game test at that point, so later steps and
     * their cleanup only run through the surrounding finally blocks.
     */
    private static void check(GameTestHelper h, boolean ok, String message) {
        h.assertTrue(ok, Component.literal(message));
    }

    /**
     * Submits one policy action for claim c as if actor had sent it and returns the first snapshot
     * that process handed to the reply consumer. The payload carries the claim's dimension, chunk
     * coordinates and area id, which lets the server detect a changed area. getFirst on the empty
     * list throws NoSuchElementException if process sends no reply.
     */
    private static ClaimPolicySnapshotPayload send(ServerPlayer actor, ClaimEntry c,
                                                   ClaimPolicyActionPayload.Action action, String subject,
                                                   String key, String value) {
        ArrayList<ClaimPolicySnapshotPayload> replies = new ArrayList<>();
        ClaimPolicyNetwork.process(actor, new ClaimPolicyActionPayload(
                ++request, action, c.dimension, c.x, c.z, c.area, subject, key, value), replies::add);
        return replies.getFirst();
    }

    /**
     * Entry point. cx and cz are the chunk coordinates of the claim under test, and chunk cx + 1
     * joins the same area. It checks rule caching, default protection, remote group editing, stale
     * identities, admin locks and codecs itself, then calls the helpers in a fixed order. On every
     * exit it removes both claims and restores the previous server rules.
     */
    static void run(GameTestHelper h, int cx, int cz) {
        ServerLevel level = h.getLevel();
        ClaimManager manager = ClaimManager.get(level.getServer());
        // Claim data comes from the overworld's data storage even when the test level is another
        // dimension. computeIfAbsent creates the saved data if the save has none yet, so the later
        // addClaim calls always have a target.
        var data = level.getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        var owner = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        var visitor = ReferenceCommonTests.player(h, GameType.SURVIVAL);
        // Places the test point three blocks into chunk (cx, cz) at the height of structure
        // position (1,1,1). For example, cx = 5 gives block x = 5 * 16 + 3 = 83, which lies inside
        // chunk 5 (x 80 to 95).
        var pos = new BlockPos(cx * 16 + 3, h.absolutePos(new BlockPos(1, 1, 1)).getY(), cz * 16 + 3);
        owner.setPos(Vec3.atCenterOf(pos));
        // Both players stand on the same spot, so every position-based check sees them in the same
        // chunk of the claim.
        visitor.setPos(owner.position());
        // The new claim gets a random area id and the default member rights. adjacent below copies
        // the dimension, owner, name, rights and area id, so the two entries form one area with a
        // shared identity.
        var c = new ClaimEntry(level.dimension().identifier().toString(), cx, cz, owner.getUUID().toString(),
                owner.getGameProfile().name(), "Policy test", 0, ClaimPermission.defaultMemberRights(),
                java.util.UUID.randomUUID().toString(), List.of(), Map.of(), false, "", "");
        // A second connected chunk keeps one area identity while proving that
        // group definitions and assignments do not disappear at chunk borders.
        var adjacent = new ClaimEntry(c.dimension, cx + 1, cz, c.owner, c.ownerName, c.name, 0,
                c.memberRights, c.area, List.of(), Map.of(), false, "", "");
        // Remember the saved server rules so that the outer finally can put them back, whatever
        // the test changes in between.
        var oldRules = data.serverRules();
        data.addClaim(c);
        data.addClaim(adjacent);
        try {
            var firstResolved = manager.resolvedServerRules();
            // Two resolvedServerRules calls with no change in between must return the very same
            // object. The == comparison checks reference identity, not just equal content.
            check(h, firstResolved == manager.resolvedServerRules(), "Unchanged server rules reuse their immutable network snapshot");
            // With an empty rule set, the defaults come from the live legacy configuration. The
            // block below toggles that configuration between two resolve calls without touching
            // the saved rules.
            data.serverRules(ClaimServerRules.EMPTY);
            var oldExplosion = TelreRenConfig.PROTECT_EXPLOSIONS.get();
            try {
                TelreRenConfig.PROTECT_EXPLOSIONS.set(true);
                var protectedRules = manager.resolvedServerRules();
                TelreRenConfig.PROTECT_EXPLOSIONS.set(false);
                var unprotectedRules = manager.resolvedServerRules();
                // With PROTECT_EXPLOSIONS on, the EXPLOSION_BLOCKS default must be false, and with
                // it off it must be true. Seeing both values proves that a configuration change
                // alone produces a fresh snapshot.
                check(h, !protectedRules.setting(ClaimRule.EXPLOSION_BLOCKS).defaultValue()
                        && unprotectedRules.setting(ClaimRule.EXPLOSION_BLOCKS).defaultValue(),
                        "Live legacy configuration invalidates the network defaults cache");
            } finally {
                // Restore the config flag even if the assertion above fails, because later steps
                // read the same live value.
                TelreRenConfig.PROTECT_EXPLOSIONS.set(oldExplosion);
            }
            // Installing factory defaults must drop the cached snapshot, so the resolved rules
            // equal a fresh resolve of the new rules.
            data.serverRules(ClaimServerRules.factoryDefaults());
            check(h, manager.resolvedServerRules().equals(manager.serverRules().resolved()), "Replacing server rules invalidates the network snapshot");

            // Ordinary protection: the owner may build, visitors are denied and
            // trusted members are allowed by default.
            check(h, manager.may(owner, level, cx, cz, ClaimPermission.BREAK), "Default protection must allow the owner to build");
            // Each right gets two separate checks. The first is the live manager decision for the
            // untrusted visitor. The second is the member-role rights stored on the claim entry
            // itself.
            for (var right : List.of(ClaimPermission.BREAK, ClaimPermission.PLACE, ClaimPermission.CHESTS, ClaimPermission.DOORS)) {
                check(h, !manager.may(visitor, level, cx, cz, right), "Default visitor protection: " + right);
                check(h, c.allows(ClaimRole.MEMBER, right), "Trusted members may work by default: " + right);
            }
            // By default, PvP damage is denied inside the claim.
            checkPvpDamage(h, owner, visitor, false);
            // Default claims keep natural spawning, while the destructive
            // environment rules start protected and remain owner-configurable.
            check(h, manager.rule(level, pos, ClaimRule.NATURAL_HOSTILE) && manager.rule(level, pos, ClaimRule.NATURAL_FRIENDLY),
                    "Default claims must retain natural monster and animal spawning");
            // Each listed rule must be off at the test point while the server still leaves it to
            // the owner. Together these cover blocks, entities, players, mob griefing, fire spread
            // and raids.
            for (var rule : List.of(ClaimRule.EXPLOSION_BLOCKS, ClaimRule.EXPLOSION_ENTITIES, ClaimRule.EXPLOSION_PLAYERS,
                    ClaimRule.MOB_GRIEFING, ClaimRule.FIRE_SPREAD, ClaimRule.RAIDS)) {
                check(h, !manager.rule(level, pos, rule) && manager.serverRules().configurable(rule),
                        "Protected but owner-configurable default: " + rule);
            }
            // Put the original rules back before the network tests. The outer finally restores
            // them again in case a later check fails.
            data.serverRules(oldRules);

            // Group ownership is server state, not client UI state. The visitor
            // receives a generic refusal and cannot reveal groups or personal
            // settings through this request.
            check(h, send(visitor, c, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Stolen").status().equals("not_owner"),
                    "Visitors must not create groups");
            // A GET from a non-member must return an EMPTY policy instead of the stored one.
            check(h, send(visitor, c, ClaimPolicyActionPayload.Action.GET, "", "", "").policy().equals(ClaimPolicy.EMPTY),
                    "Unauthorized requests must not reveal groups or personal settings");
            // Trusting the visitor as a member first makes them a known person, which the
            // ADD_PERSON request below needs in order to find them by name.
            manager.trust(owner, c, visitor, ClaimRole.MEMBER);
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Builders").status().equals("updated"),
                    "Owner must create a group remotely");
            // Reads the id of the just-created group from the stored policy and uses it as the
            // subject of later group actions. The GROUP_RIGHT request then sets the group's break
            // right to false.
            var group = c.policy.groups().getFirst().id();
            send(owner, c, ClaimPolicyActionPayload.Action.GROUP_RIGHT, group, "break", "false");
            // An owner may add a previously trusted person by their verified name.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADD_PERSON, "", "",
                    visitor.getGameProfile().name()).status().equals("updated"),
                    "Previously trusted offline people must be selectable by verified name");
            var person = visitor.getUUID().toString();
            // GROUP_MEMBER takes the person UUID as subject, the group id as key and true as value
            // to add the visitor to the group.
            send(owner, c, ClaimPolicyActionPayload.Action.GROUP_MEMBER, person, group, "true");
            // The edits were sent for chunk cx, but this check uses the adjacent chunk cx + 1. The
            // membership must therefore already be in effect across the whole area.
            check(h, !manager.may(visitor, level, cx + 1, cz, ClaimPermission.BREAK), "Group denial must apply to every connected chunk immediately");
            // Precedence trace: the group says break=false, but the personal true wins and allows.
            // Setting the personal value to inherit removes the override, and the group's false
            // decides again.
            send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, person, "break", "true");
            check(h, manager.may(visitor, level, cx + 1, cz, ClaimPermission.BREAK), "Personal allow must override group denial");
            send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, person, "break", "inherit");
            check(h, !manager.may(visitor, level, cx, cz, ClaimPermission.BREAK), "Inherit must restore the group's denial");
            // A random UUID is not a person in the policy, so the request must answer with the
            // status invalid instead of throwing.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT,
                    java.util.UUID.randomUUID().toString(), "break", "true").status().equals("invalid"),
                    "Unknown personal UUID must not create an exception");

            // Repeat every group and personal sharing transition, including
            // identical values, before the group is deleted.
            repeatedSharingChanges(h, owner, visitor, c, adjacent, group, person);

            // Deleting the group removes the denial immediately.
            send(owner, c, ClaimPolicyActionPayload.Action.DELETE_GROUP, group, "", "");
            // DELETE_GROUP must also remove the group id from every person's membership list. With
            // no group denial left, the visitor's MEMBER role allows break again.
            check(h, c.policy.person(person).groups().isEmpty() && manager.may(visitor, level, cx, cz, ClaimPermission.BREAK),
                    "Deleting a group must remove memberships and restore the base role");
            // Promote the visitor to MANAGER to prove that this role still cannot create groups,
            // which would let it hand out new rights.
            manager.trust(owner, c, visitor, ClaimRole.MANAGER);
            check(h, send(visitor, c, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Escalation").status().equals("not_owner"),
                    "Managers cannot grant new group permissions");

            // A stale row, even when reopened by its owner, must not edit the
            // policy now found at the same coordinates.
            manager.untrust(owner, c, visitor.getUUID());
            var stale = new ArrayList<ClaimPolicySnapshotPayload>();
            // The payload uses the real dimension and coordinates but the area id stale, which
            // differs from c.area. The server must therefore answer area_changed instead of
            // applying the raids rule.
            ClaimPolicyNetwork.process(owner, new ClaimPolicyActionPayload(
                    900, ClaimPolicyActionPayload.Action.RULE, c.dimension, cx, cz,
                    "stale", "", "raids", "true"), stale::add);
            check(h, stale.getFirst().status().equals("area_changed"), "A stale identity must not edit a replacement area");

            // Only administrators may lock rules, and a locked rule rejects
            // area edits even from the owner until it is released again.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_SET, "DENY", "raids", "false")
                    .status().equals("admin_only"), "Owner must not change server defaults");
            // Grant operator level to the same owner so the admin requests succeed. The finally
            // below revokes it even if an assertion fails.
            h.getLevel().getServer().getPlayerList().op(owner.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
            try {
                check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_SET, "DENY", "raids", "false")
                        .status().equals("updated"), "Admin must be able to lock rules");
                check(h, send(owner, c, ClaimPolicyActionPayload.Action.RULE, "", "raids", "true")
                        .status().equals("rule_locked"), "Forced rule must reject area changes, even from its owner");
                // Release raids back to owner control so that the RULE edit after the finally is
                // accepted.
                send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_SET, "OWNER", "raids", "false");
            } finally {
                h.getLevel().getServer().getPlayerList().deop(owner.nameAndId());
            }
            // The reply to this accepted rule edit serves as a realistic snapshot for the codec
            // round trip below.
            var response = send(owner, c, ClaimPolicyActionPayload.Action.RULE, "", "raids", "false");
            // One buffer serves every round trip. It is cleared between payloads so each decode
            // reads only the bytes just written, and it is released in the finally.
            var wire = new net.minecraft.network.RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                var identity = new ClaimMapIdentityPayload(manager.mapId());
                ClaimMapIdentityPayload.STREAM_CODEC.encode(wire, identity);
                check(h, ClaimMapIdentityPayload.STREAM_CODEC.decode(wire).equals(identity), "World cache identity must survive transport");
                // The map id must match the one in the saved data and the one from a second
                // ClaimManager.get lookup.
                check(h, manager.mapId().equals(data.mapId()) && manager.mapId().equals(ClaimManager.get(level.getServer()).mapId()), "Identity must be shared across players and stable in this save");
                wire.clear();
                ClaimPolicySnapshotPayload.STREAM_CODEC.encode(wire, response);
                check(h, ClaimPolicySnapshotPayload.STREAM_CODEC.decode(wire).equals(response), "Policy snapshot must retain groups, overrides and administrator locks");
                wire.clear();
                // Request id 42 and the literal inherit value check that the action codec keeps
                // the id, area identity and inheritance state.
                var action = new ClaimPolicyActionPayload(42, ClaimPolicyActionPayload.Action.PERSON_RIGHT,
                        c.dimension, cx, cz, c.area, person, "chests", "inherit");
                ClaimPolicyActionPayload.STREAM_CODEC.encode(wire, action);
                check(h, ClaimPolicyActionPayload.STREAM_CODEC.decode(wire).equals(action),
                        "Policy action must retain identity and inheritance state");
            } finally {
                wire.release();
            }
            // Clear the area policy so the helpers below start from an empty policy.
            manager.policy(c, ClaimPolicy.EMPTY);

            // The helpers run in this order and share the same claims, players and position.
            // resets, serverPermissions and allServerModes restore or clear what they change,
            // while fineInteractions and environment leave their last policies in place.
            resets(h, owner, visitor, c, adjacent);
            serverPermissions(h, owner, visitor, c, pos);
            allServerModes(h, owner, visitor, c, pos);

            // Action-specific interactions are checked separately from one another.
            fineInteractions(h, owner, visitor, c, pos);
            environment(h, owner, visitor, c, pos);
            // ClaimAddonGameTests.run receives the same players, both claim entries and the test
            // point.
            ClaimAddonGameTests.run(h, owner, visitor, c, adjacent, pos);
            // Load every mixin target class so that a broken mixin fails here.
            for (var mixin : List.of(
                    "net.minecraft.world.entity.monster.piglin.Piglin",
                    "net.minecraft.world.entity.animal.fox.Fox",
                    "net.minecraft.world.entity.animal.allay.Allay",
                    "net.minecraft.world.entity.npc.villager.Villager",
                    "net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEgg",
                    "net.minecraft.world.entity.projectile.throwableitemprojectile.ThrownEnderpearl",
                    "net.minecraft.world.item.enchantment.effects.ReplaceBlock",
                    "net.minecraft.world.item.enchantment.effects.ReplaceDisk",
                    "net.minecraft.world.entity.LightningBolt",
                    "net.minecraft.world.level.block.NetherPortalBlock")) {
                // A missing class makes Class.forName throw ClassNotFoundException, a
                // ReflectiveOperationException, which the catch below turns into a failed test.
                Class.forName(mixin);
            }

            // This log line is reached only when every check above passed.
            org.slf4j.LoggerFactory.getLogger(ClaimPolicyGameTests.class)
                    .info("BETTER_CLAIM_POLICY_TEST_PASSED: group precedence, authorization, codecs, granular interactions, explosions, spawn, raids, drops, borders and live mixins");
        } catch (ReflectiveOperationException e) {
            // Reflective calls in the helpers and Class.forName throw the checked
            // ReflectiveOperationException. Wrapping it in IllegalStateException fails the test
            // with the original cause attached.
            throw new IllegalStateException(e);
        } finally {
            // Remove both claims and restore the rules on every exit, including failed assertions,
            // so the save is left as it was found.
            data.removeClaim(c);
            data.removeClaim(adjacent);
            data.serverRules(oldRules);
        }
    }

    // Repeats group and personal sharing changes, including identical values,
    // and checks both connected chunks and the UPDATED event that each
    // accepted change publishes. Rejected changes must publish nothing.
    private static void repeatedSharingChanges(GameTestHelper h, ServerPlayer owner,
                                               ServerPlayer visitor, ClaimEntry c, ClaimEntry adjacent,
                                               String group, String person) {
        // Snapshot every piece of state this helper touches: server rules, both policies, both
        // member lists and the PvP delay. The finally restores all of them.
        var level = h.getLevel();
        var manager = ClaimManager.get(level.getServer());
        var data = level.getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        var oldRules = data.serverRules();
        var oldPolicy = c.policy;
        var oldAdjacentPolicy = adjacent.policy;
        // The lists are copied because the originals are cleared and refilled in the finally;
        // keeping references alone would copy nothing back.
        var oldMembers = List.copyOf(c.members);
        var oldAdjacentMembers = List.copyOf(adjacent.members);
        var oldDelay = TelreRenConfig.PVP_DELAY.get();
        var watchedArea = c.area;
        // Count UPDATED events for this area; the second counter records events
        // that do not cover exactly the two chunks of the area.
        var captureActive = new boolean[]{true};
        var captured = new int[]{0, 0};
        ClaimAccessApi.registerChangeListener((change, claims) -> {
            // Any change that is not UPDATED, or that touches no claim of the watched area, is
            // ignored entirely.
            if (!captureActive[0] || change != ClaimAccessApi.Change.UPDATED
                    || claims.stream().noneMatch(claim -> watchedArea.equals(claim.areaId()))) return;
            // Counts are capped at 10000 so a runaway stream of events cannot overflow the int.
            // For example, 3 becomes 4, but 10000 stays 10000.
            captured[0] = Math.min(10000, captured[0] + 1);
            // A complete event lists exactly the two chunks of this area and nothing else. A
            // single-chunk event, or one mixing in another area, raises the second counter, which
            // must stay zero.
            if (claims.size() != 2 || claims.stream().anyMatch(claim -> !watchedArea.equals(claim.areaId()))) {
                captured[1] = Math.min(10000, captured[1] + 1);
            }
        });
        try {
            // Factory rules leave break owner-editable. The zero delay and the cancelled PvP
            // change keep PvP out of the sharing replies until the last section.
            data.serverRules(ClaimServerRules.factoryDefaults());
            TelreRenConfig.PVP_DELAY.set(0);
            manager.safety().cancelPvp(c);
            for (var action : List.of(ClaimPolicyActionPayload.Action.GROUP_RIGHT,
                    ClaimPolicyActionPayload.Action.PERSON_RIGHT)) {
                // Before each action type, reset the starting point: no personal override and a
                // group denial of break.
                send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, person, "break", "inherit");
                send(owner, c, ClaimPolicyActionPayload.Action.GROUP_RIGHT, group, "break", "false");
                // Group edits address the group id, and personal edits address the visitor's UUID.
                var subject = action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? group : person;
                for (var value : List.of("true", "false", "inherit")) {
                    // inherit is stored as no entry, and the map lookup below returns that as
                    // null.
                    var stored = value.equals("inherit") ? null : Boolean.valueOf(value);
                    // Expected result for the visitor, a MEMBER in the group. For group edits,
                    // true and inherit both allow, since only an explicit false denies. For
                    // personal edits the group still says false, so only a personal true allows,
                    // while false and inherit deny.
                    var allowed = action == ClaimPolicyActionPayload.Action.GROUP_RIGHT
                            ? !Boolean.FALSE.equals(stored) : Boolean.TRUE.equals(stored);
                    // Each value is sent twice. The second request changes nothing, yet it must
                    // still be accepted, answered with the full snapshot and published.
                    for (var repeat = 0; repeat < 2; repeat++) {
                        // Remember the event count so that exactly one new UPDATED event can be
                        // required for this request.
                        var beforeUpdate = captured[0];
                        var reply = send(owner, c, action, subject, "break", value);
                        check(h, reply.status().equals("updated") && reply.editable() && reply.owner(),
                                "Repeated sharing updates retain their authorized response: " + action + " " + value);
                        check(h, reply.policy().equals(c.policy) && c.policy.equals(adjacent.policy),
                                "Repeated sharing snapshots agree with both connected chunks: " + action + " " + value);
                        // Both chunks are checked because the area policy is stored on every claim
                        // entry of the area.
                        for (var claim : List.of(c, adjacent)) {
                            var rights = action == ClaimPolicyActionPayload.Action.GROUP_RIGHT
                                    ? claim.policy.group(group).rights() : claim.policy.person(person).rights();
                            // Objects.equals treats a null expected value (inherit) and a missing
                            // key alike.
                            check(h, java.util.Objects.equals(rights.get("break"), stored),
                                    "Repeated updates retain the stored or inherited value");
                            check(h, manager.may(visitor, level, claim.x, claim.z, ClaimPermission.BREAK) == allowed,
                                    "Repeated updates retain effective permissions in every connected chunk");
                        }
                        // captured[0] must rise by exactly one per accepted request, while
                        // captured[1] must stay zero.
                        check(h, captured[0] == beforeUpdate + 1 && captured[1] == 0,
                                "Each accepted sharing update, including identical values, publishes one complete UPDATED event");
                    }
                }
            }

            // Set the stored values that the rejected requests below resend: group break false and
            // personal inherit. Each rejected request therefore repeats a value already stored.
            send(owner, c, ClaimPolicyActionPayload.Action.GROUP_RIGHT, group, "break", "false");
            send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, person, "break", "inherit");
            for (var action : List.of(ClaimPolicyActionPayload.Action.GROUP_RIGHT,
                    ClaimPolicyActionPayload.Action.PERSON_RIGHT)) {
                var subject = action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? group : person;
                var value = action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? "false" : "inherit";
                // Rejection cases in order: the visitor as member, the visitor as manager, an
                // unknown subject, a bad value, an unknown key and a server lock on break. None
                // may change either policy or publish an event.
                rejectedRepeatedChange(h, visitor, c, adjacent, action, subject, "break", value, "not_owner", captured);
                manager.trust(owner, c, visitor, ClaimRole.MANAGER);
                try {
                    rejectedRepeatedChange(h, visitor, c, adjacent, action, subject, "break", value, "not_owner", captured);
                } finally {
                    // Restore the MEMBER role even after a failure, because the later checks rely
                    // on the visitor's group membership deciding break.
                    manager.trust(owner, c, visitor, ClaimRole.MEMBER);
                }
                rejectedRepeatedChange(h, owner, c, adjacent, action, java.util.UUID.randomUUID().toString(),
                        "break", value, "invalid", captured);
                rejectedRepeatedChange(h, owner, c, adjacent, action, subject, "break", "invalid-value", "invalid", captured);
                rejectedRepeatedChange(h, owner, c, adjacent, action, subject, "missing_permission", value, "invalid", captured);
                // Locking BREAK to DENY at server level makes even the owner's identical write
                // answer rule_locked. Factory rules return afterwards.
                data.serverRules(ClaimServerRules.factoryDefaults()
                        .changePermission(ClaimPermission.BREAK, ClaimServerRules.Mode.DENY));
                try {
                    rejectedRepeatedChange(h, owner, c, adjacent, action, subject, "break", value, "rule_locked", captured);
                } finally {
                    data.serverRules(ClaimServerRules.factoryDefaults());
                }
            }

            // A pending PvP change must keep its original deadline, and PvP must
            // stay disabled in both chunks, while identical sharing requests
            // arrive after one elapsed second.
            data.serverRules(ClaimServerRules.factoryDefaults().change(ClaimRule.PVP,
                    new ClaimServerRules.Setting(false, ClaimServerRules.Mode.OWNER)));
            manager.policy(c, c.policy.rule("pvp", false));
            TelreRenConfig.PVP_DELAY.set(3);
            // With a three-second delay, the RULE request does not switch PvP yet. It must reply
            // pvp_pending with three seconds left and true as the target.
            var pending = send(owner, c, ClaimPolicyActionPayload.Action.RULE, "", "pvp", "true");
            check(h, pending.status().equals("pvp_pending") && pending.pvpSeconds() == 3 && pending.pvpTarget(),
                    "PvP changes start the configured three-second reservation");
            // Twenty safety ticks are one second at the game's 20 ticks per second, so the
            // countdown goes from 3 to 2.
            for (var i = 0; i < 20; i++) manager.safety().tick();
            check(h, manager.safety().pvpSeconds(c) == 2,
                    "Exactly one second elapses before the repeated sharing requests");
            for (var action : List.of(ClaimPolicyActionPayload.Action.GROUP_RIGHT,
                    ClaimPolicyActionPayload.Action.PERSON_RIGHT)) {
                var beforePending = captured[0];
                // Each request resends the current stored value: group break false, or personal
                // inherit.
                var reply = send(owner, c, action,
                        action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? group : person,
                        "break", action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? "false" : "inherit");
                // Two seconds left and the same target, both in the reply and in the manager's own
                // state, show that the sharing request neither restarted nor cancelled the pending
                // change.
                check(h, reply.status().equals("pvp_pending") && reply.pvpSeconds() == 2
                                && reply.pvpTarget()
                                && manager.safety().pvpSeconds(c) == 2 && manager.safety().pvpTarget(c),
                        "Identical sharing changes must neither cancel nor extend a pending PvP deadline");
                check(h, reply.policy().equals(c.policy) && c.policy.equals(adjacent.policy)
                                && !manager.serverRules().allows(c, ClaimRule.PVP)
                                && !manager.serverRules().allows(adjacent, ClaimRule.PVP),
                        "PvP stays disabled in both chunks until the original delay expires");
                // The group's break denial must still reach the visitor in both chunks while the
                // PvP change is pending.
                check(h, !manager.may(visitor, level, c.x, c.z, ClaimPermission.BREAK)
                                && !manager.may(visitor, level, adjacent.x, adjacent.z, ClaimPermission.BREAK),
                        "Repeated sharing requests during pending PvP retain group protection in both chunks");
                check(h, captured[0] == beforePending + 1 && captured[1] == 0,
                        "A repeated sharing request still publishes one complete UPDATED event during pending PvP");
            }
            org.slf4j.LoggerFactory.getLogger(ClaimPolicyGameTests.class)
                    .info("BETTER_CLAIM_REPEATED_POLICY_TEST_PASSED: true/false/inherit, snapshots, connected chunks, UPDATED events, authorization, invalid requests, server locks and pending PvP deadline");
        } finally {
            // Deactivate the still registered listener first. Then cancel the pending PvP change
            // and restore the delay, rules, policies and member lists.
            captureActive[0] = false;
            manager.safety().cancelPvp(c);
            TelreRenConfig.PVP_DELAY.set(oldDelay);
            data.serverRules(oldRules);
            // Policies are assigned directly on the entries here, not through manager.policy.
            c.policy = oldPolicy;
            adjacent.policy = oldAdjacentPolicy;
            c.members.clear();
            c.members.addAll(oldMembers);
            adjacent.members.clear();
            adjacent.members.addAll(oldAdjacentMembers);
        }
    }

    /**
     * Sends one request that must be refused with the given status. It then asserts that both
     * chunks still hold equal policies and that no UPDATED event was counted. captured is the
     * shared counter array from repeatedSharingChanges.
     */
    private static void rejectedRepeatedChange(GameTestHelper h, ServerPlayer actor, ClaimEntry c,
                                               ClaimEntry adjacent,
                                               ClaimPolicyActionPayload.Action action, String subject,
                                               String key, String value, String status, int[] captured) {
        var before = c.policy;
        var beforeAdjacent = adjacent.policy;
        var beforeUpdate = captured[0];
        var reply = send(actor, c, action, subject, key, value);
        check(h, reply.status().equals(status), "An unchanged value cannot bypass validation: " + action + " " + status);
        check(h, c.policy.equals(before) && adjacent.policy.equals(beforeAdjacent),
                "Rejected repeated requests preserve both connected policies");
        check(h, captured[0] == beforeUpdate && captured[1] == 0,
                "Rejected repeated requests publish no UPDATED event");
    }

    /**
     * Checks RESET and ADMIN_RESET: who may reset, required flags and confirmation, stale
     * identities, and what basic and full resets clear in both chunks. Server-locked values must
     * survive every reset. Trust, rules, policy and legacy masks are restored in the finally.
     */
    private static void resets(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor,
                               ClaimEntry c, ClaimEntry adjacent) {
        var server = h.getLevel().getServer();
        var data = server.overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        var manager = ClaimManager.get(server);
        var oldRules = data.serverRules();
        var oldPolicy = c.policy;
        var oldVisitor = c.visitorRights;
        var oldMember = c.memberRights;
        // Locked server rules for this test: PLACE forced to DENY and RAIDS forced on, both
        // outside owner control.
        var locked = ClaimServerRules.factoryDefaults()
                .changePermission(ClaimPermission.PLACE, ClaimServerRules.Mode.DENY)
                .change(ClaimRule.RAIDS, new ClaimServerRules.Setting(true, ClaimServerRules.Mode.ALLOW));
        var person = visitor.getUUID().toString();
        // The custom policy has editable and locked rules, base rights, one group and one person,
        // so a reset has something to clear or keep in every part.
        var custom = ClaimPolicy.EMPTY
                .rule("explosion_blocks", true).rule("raids", false)
                // These are deliberately contradictory base rights.
                .base(false, "break", true).base(false, "place", true).base(true, "break", false)
                .withGroups(List.of(new ClaimPolicy.Group("reset", "Builders",
                        Map.of("break", true, "place", true))))
                .withPeople(List.of(new ClaimPolicy.Person(person, "Visitor", List.of("reset"),
                        Map.of("break", false))));
        try {
            data.serverRules(locked);
            // The checks below read this policy back from both c and adjacent.
            manager.policy(c, custom);
            // The deliberately odd half-mask proves that the legacy permission
            // masks are part of the reset as well.
            for (var claim : List.of(c, adjacent)) {
                // Set both legacy masks on each chunk by hand: visitors get break and place, and
                // members get nothing.
                claim.visitorRights = ClaimPermission.BREAK.bit() | ClaimPermission.PLACE.bit();
                claim.memberRights = 0;
            }

            // RESET takes two flags as subject and key and needs confirm as the value. A true
            // first flag adds groups and people to the reset, which the manager case below shows
            // only the owner may do.
            check(h, send(visitor, c, ClaimPolicyActionPayload.Action.RESET, "false", "false", "confirm")
                    .status().equals("not_owner"), "Visitors cannot reset another area");
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_RESET, "", "", "confirm")
                    .status().equals("admin_only"), "Owners cannot reset server policy");
            // Each flag must be true or false, so inherit is rejected.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.RESET, "inherit", "false", "confirm")
                    .status().equals("invalid"), "Invalid reset flags must be rejected");
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.RESET, "false", "false", "")
                    .status().equals("invalid"), "Reset requires explicit confirmation");
            var stale = new ArrayList<ClaimPolicySnapshotPayload>();
            // Stale area id with both flags true. The reply must be area_changed and the custom
            // policy must be untouched.
            ClaimPolicyNetwork.process(owner, new ClaimPolicyActionPayload(
                    ++request, ClaimPolicyActionPayload.Action.RESET, c.dimension, c.x, c.z,
                    "stale", "true", "true", "confirm"), stale::add);
            check(h, stale.getFirst().status().equals("area_changed") && c.policy.equals(custom),
                    "Stale reset must not touch a replacement area");

            manager.trust(owner, c, visitor, ClaimRole.MANAGER);
            // A manager asking for the sharing reset is refused as a whole, so not even the rules
            // part of the reset is applied.
            check(h, send(visitor, c, ClaimPolicyActionPayload.Action.RESET, "true", "false", "confirm")
                    .status().equals("not_owner") && c.policy.equals(custom),
                    "Manager sharing reset must be rejected atomically");
            check(h, send(visitor, c, ClaimPolicyActionPayload.Action.RESET, "false", "false", "confirm")
                    .status().equals("rules_reset"), "Managers can reset ordinary editable rules");
            // Drop the visitor's trust again. The finally also does so in case a check fails
            // first.
            manager.untrust(owner, c, visitor.getUUID());

            for (var claim : List.of(c, adjacent)) {
                // explosion_blocks was an editable area choice and disappears. raids is
                // server-locked, so its stored false stays.
                check(h, !claim.policy.rules().containsKey("explosion_blocks")
                        && Boolean.FALSE.equals(claim.policy.rules().get("raids")),
                        "Reset must clear editable rules throughout the area and preserve locked values");
                // Worked masks. Visitors had break and place; the expected value is place alone,
                // so break resets while the locked place bit keeps its 1. Members had 0; they get
                // the member default with place cleared, so the locked place bit keeps its 0.
                check(h, claim.visitorRights == ClaimPermission.PLACE.bit()
                        && claim.memberRights == (ClaimPermission.defaultMemberRights()
                        & ~ClaimPermission.PLACE.bit()),
                        "Legacy visitor and member masks must reset across the entire area");
                // The basic reset, with both flags false, must leave the group and person lists
                // exactly as stored.
                check(h, claim.policy.groups().equals(custom.groups())
                                && claim.policy.people().equals(custom.people()),
                        "Optional exceptions must survive a basic reset");
                // Enforcement follows the server. The factory default keeps explosion_blocks
                // protected, and the forced ALLOW turns raids on despite the stored false.
                check(h, !manager.serverRules().allows(claim, ClaimRule.EXPLOSION_BLOCKS)
                        && manager.serverRules().allows(claim, ClaimRule.RAIDS),
                        "Reset follows actual server defaults and enforced values");
            }
            // Placement is locked by the server, and a reset must not lift
            // this denial.
            check(h, !manager.may(visitor, h.getLevel(), c.x, c.z, ClaimPermission.PLACE),
                    "Reset must not bypass fixed server action rules");

            check(h, send(owner, c, ClaimPolicyActionPayload.Action.RESET, "true", "true", "confirm")
                    .status().equals("rules_reset"), "Owner can include groups and personal exceptions");
            // A full reset clears group and personal rights except locked ones,
            // while names and group assignments remain.
            check(h, c.policy.group("reset").rights().equals(Map.of("place", true))
                            && c.policy.person(person).rights().isEmpty()
                            && c.policy.person(person).groups().equals(List.of("reset")),
                    "Optional resets preserve names, assignments and locked choices");
            // Round-trip the complete saved entry through its codec.
            var stored = ClaimEntry.CODEC.parse(JsonOps.INSTANCE,
                    ClaimEntry.CODEC.encodeStart(JsonOps.INSTANCE, c).getOrThrow()).getOrThrow();
            check(h, stored.policy.equals(c.policy) && stored.visitorRights == c.visitorRights
                    && stored.memberRights == c.memberRights, "Reset persists both policy formats");
            // Name, owner and area identity are untouched, and the two chunks still share one area
            // id.
            check(h, c.name.equals("Policy test") && c.owner.equals(owner.getUUID().toString())
                    && c.area.equals(adjacent.area), "Reset preserves area identity and name");

            // Operator access for the factory reset, revoked in the finally.
            server.getPlayerList().op(owner.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
            try {
                // Keep the area policy to prove that the factory reset changes only server rules.
                var saved = c.policy;
                // Without confirm the request must be invalid and the locked rules must stay
                // installed.
                check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_RESET, "", "", "")
                        .status().equals("invalid") && data.serverRules().equals(locked),
                        "Factory reset also requires confirmation");
                check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_RESET, "", "", "confirm")
                        .status().equals("rules_reset"), "Admin can restore factory rules");
                check(h, data.serverRules().equals(ClaimServerRules.factoryDefaults())
                        && c.policy.equals(saved), "Factory reset replaces server policy without changing stored area choices");
                // After the factory reset, every action and every area rule is configurable again,
                // so no lock remains.
                for (var right : ClaimPermission.values()) {
                    check(h, manager.serverRules().configurable(right), "Factory reset releases all action rules: " + right);
                }
                for (var rule : ClaimRule.values()) {
                    check(h, manager.serverRules().configurable(rule), "Factory reset releases all area rules: " + rule);
                }
            } finally {
                server.getPlayerList().deop(owner.nameAndId());
            }

            // Round-trip both reset actions through the action codec, with the flags true and
            // false and the confirm value.
            var wire = new net.minecraft.network.RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
            try {
                for (var action : List.of(ClaimPolicyActionPayload.Action.RESET,
                        ClaimPolicyActionPayload.Action.ADMIN_RESET)) {
                    var payload = new ClaimPolicyActionPayload(42, action, c.dimension,
                            c.x, c.z, c.area, "true", "false", "confirm");
                    wire.clear();
                    ClaimPolicyActionPayload.STREAM_CODEC.encode(wire, payload);
                    check(h, ClaimPolicyActionPayload.STREAM_CODEC.decode(wire).equals(payload),
                            "Reset flags and confirmation must survive the network codec");
                }
            } finally {
                wire.release();
            }
            org.slf4j.LoggerFactory.getLogger(ClaimPolicyGameTests.class)
                    .info("BETTER_CLAIM_RESET_TEST_PASSED: scope, legacy masks, locks, optional exceptions, authorization, stale identity, persistence and factory reset");
        } finally {
            // Restore trust, rules, policy and the masks on each chunk even if a check failed.
            manager.untrust(owner, c, visitor.getUUID());
            data.serverRules(oldRules);
            manager.policy(c, oldPolicy);
            for (var claim : List.of(c, adjacent)) {
                claim.visitorRights = oldVisitor;
                claim.memberRights = oldMember;
            }
        }
    }

    // A server action rule must outrank every role, group, personal and
    // provider value, reject every edit path and leave wilderness alone.
    // A forced allow must override personal denial, and the explicit owner
    // mode must restore the stored personal rights.
    private static void serverPermissions(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor,
                                          ClaimEntry c, BlockPos pos) {
        var level = h.getLevel();
        var manager = ClaimManager.get(level.getServer());
        // Before operator status is granted, the owner's ADMIN_PERMISSION request is refused.
        check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION,
                "DENY", "place", "").status().equals("admin_only"),
                "Ordinary owners cannot change action policies");

        // The ternary condition is the whole conjunction, so the provider answers ALLOW only while
        // enabled and only for PLACE, and PASS otherwise. The finally clears the flag, turning the
        // still registered provider into PASS for all later tests.
        var providerEnabled = new java.util.concurrent.atomic.AtomicBoolean(true);
        ClaimAccessApi.register((actor, claim, right) -> providerEnabled.get()
                && right == ClaimPermission.PLACE ? ClaimAccessApi.Decision.ALLOW : ClaimAccessApi.Decision.PASS);
        level.getServer().getPlayerList().op(
                owner.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        try {
            var person = visitor.getUUID().toString();
            // Deliberately include an explicit allow at every scope. The global
            // deny must overwrite all of them.
            manager.policy(c, ClaimPolicy.EMPTY
                    .base(false, "place", true).base(true, "place", true)
                    .withGroups(List.of(new ClaimPolicy.Group("builders", "Builders",
                            Map.of("place", true))))
                    .withPeople(List.of(new ClaimPolicy.Person(person, "Visitor",
                            List.of("builders"), Map.of("place", true)))));
            // Reference copy of the stored policy. Rejected edits below must leave the policy
            // equal to it.
            var saved = c.policy;

            // Switch the server policy through the real remote administrator path.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION,
                    "DENY", "place", "").status().equals("updated"),
                    "Admin can enforce a placement ban");
            check(h, !manager.may(visitor, level, c.x, c.z, ClaimPermission.PLACE),
                    "Server denial must beat personal/group/provider allows");
            // Planting is inherited from place in an adjacent chunk, proving
            // that the winning global layer spans connected claims instead of
            // applying only to the edited area.
            check(h, !manager.may(visitor, level, c.x + 1, c.z, ClaimPermission.PLANT),
                    "Placement lock must include inherited planting in adjacent chunks");
            // Post the same Forge event that a real placement fires.
            var place = ReferenceNativeEvents.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos),
                    net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), visitor));
            check(h, ReferenceNativeEvents.canceled(place),
                    "Actual placement event must use the server policy");
            // The owner keeps access despite the server denial.
            check(h, manager.may(owner, level, c.x, c.z, ClaimPermission.PLACE),
                    "Owner must retain access to their own claim");
            // An enforced server value also wins over a trusted role.
            manager.trust(owner, c, visitor, ClaimRole.MANAGER);
            check(h, !manager.may(visitor, level, c.x, c.z, ClaimPermission.PLACE),
                    "Granting manager cannot bypass the server action rule");
            manager.untrust(owner, c, visitor.getUUID());
            // Every remote edit path is rejected, including the legacy menu below.
            for (var action : List.of(ClaimPolicyActionPayload.Action.BASE_RIGHT,
                    ClaimPolicyActionPayload.Action.GROUP_RIGHT,
                    ClaimPolicyActionPayload.Action.PERSON_RIGHT)) {
                // Subject per edit path: the visitor role for BASE_RIGHT, the builders group for
                // GROUP_RIGHT and the visitor's UUID for PERSON_RIGHT.
                var who = action == ClaimPolicyActionPayload.Action.BASE_RIGHT ? "visitor"
                        : action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? "builders" : person;
                check(h, send(owner, c, action, who, "place", "true").status().equals("rule_locked"),
                        "Locked action must reject every edit path: " + action);
            }
            // Planting inherits from placement, so writing it is locked as well.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, person,
                    "plant", "true").status().equals("rule_locked"),
                    "Inherited locked rights must reject forged writes too");
            // The legacy menu addresses a right by ordinal and a value string. It uses the real
            // area id, so only the lock can refuse it.
            var legacy = new ArrayList<dev.telreren.network.ClaimAreaSnapshotPayload>();
            dev.telreren.network.ClaimAreaNetwork.process(owner,
                    new dev.telreren.network.ClaimAreaActionPayload(999,
                            dev.telreren.network.ClaimAreaActionPayload.Action.SET_RIGHT,
                            c.dimension, c.x, c.z, c.area, ClaimPermission.PLACE.ordinal(), "true"), legacy::add);
            check(h, legacy.getFirst().status().equals("rule_locked") && c.policy.equals(saved),
                    "Legacy menu edits must not alter the saved user policy");
            check(h, !manager.may(visitor, level, c.x, c.z, ClaimPermission.PLACE),
                    "Rejected edits must not change enforcement");
            // Unclaimed land is not affected by server claim policies.
            check(h, manager.may(visitor, level, c.x - 100, c.z, ClaimPermission.PLACE),
                    "Server claim policies do not protect wilderness");

            // A forced allow must override a stored personal denial.
            providerEnabled.set(false);
            // Replace the visitor's personal entry with an explicit place denial while keeping the
            // builders membership.
            manager.policy(c, c.policy.withPeople(List.of(new ClaimPolicy.Person(person,
                    "Visitor", List.of("builders"), Map.of("place", false)))));
            // Force PLACE to ALLOW, while the stored personal denial remains in the policy.
            send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, "ALLOW", "place", "");
            check(h, manager.may(visitor, level, c.x, c.z, ClaimPermission.PLACE),
                    "Forced allow must beat personal denial");
            place = ReferenceNativeEvents.post(new BlockEvent.EntityPlaceEvent(
                    BlockSnapshot.create(level.dimension(), level, pos),
                    net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), visitor));
            check(h, !ReferenceNativeEvents.canceled(place),
                    "Forced allowed placement must reach the normal game path");
            // Returning PLACE to owner control must bring the stored denial back into effect.
            send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, "OWNER", "place", "");
            // The stored personal choice survived the forced-allow interval.
            check(h, !manager.may(visitor, level, c.x, c.z, ClaimPermission.PLACE),
                    "Re-enabling owner control must restore the stored personal denial");
            // An accepted PERSON_RIGHT write, followed by an allowed check, shows that the lock is
            // fully gone.
            check(h, send(owner, c, ClaimPolicyActionPayload.Action.PERSON_RIGHT, person,
                    "place", "true").status().equals("updated") && manager.may(visitor, level, c.x, c.z, ClaimPermission.PLACE),
                    "Released rights must be editable again");

            // The server rules payload and the administrator action must both
            // round-trip through their codecs.
            var wire = new net.minecraft.network.RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess());
            try {
                // The rules payload is built from the resolved rules with PVP forced to DENY, so
                // the round trip covers a forced mode.
                var packet = new ClaimServerRulesPayload(manager.serverRules().resolved()
                        .changePermission(ClaimPermission.PVP, ClaimServerRules.Mode.DENY));
                ClaimServerRulesPayload.STREAM_CODEC.encode(wire, packet);
                check(h, ClaimServerRulesPayload.STREAM_CODEC.decode(wire).equals(packet),
                        "Live server-policy update must round-trip all action modes");
                wire.clear();
                // The administrator action carries no area: an empty dimension and area id with
                // zero coordinates, which the codec must still preserve.
                var action = new ClaimPolicyActionPayload(1000,
                        ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, "", 0, 0, "",
                        "ALLOW", "place", "");
                ClaimPolicyActionPayload.STREAM_CODEC.encode(wire, action);
                check(h, ClaimPolicyActionPayload.STREAM_CODEC.decode(wire).equals(action),
                        "New administrator action must round-trip correctly");
            } finally {
                wire.release();
            }
            org.slf4j.LoggerFactory.getLogger(ClaimPolicyGameTests.class)
                    .info("BETTER_CLAIM_SERVER_PERMISSION_TEST_PASSED: all mutation paths, group/personal/addon precedence, owner access, inherited locks, restoration, live-policy codec and placement events");
        } finally {
            // Turn the provider off, revoke operator status and clear the area policy on every
            // exit.
            providerEnabled.set(false);
            level.getServer().getPlayerList().deop(owner.nameAndId());
            manager.policy(c, ClaimPolicy.EMPTY);
        }
    }

    // Complete the permission matrix. Every policy layer is first set to the
    // opposite value, so the fixed server decision must overcome role, group,
    // personal and provider values. Owners must be able to see the lock, the
    // lock must reject every writer, the legacy bridge must not persist around
    // it, and releasing must return the exact saved value.
    private static void allServerModes(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor,
                                       ClaimEntry c, BlockPos pos) {
        var level = h.getLevel();
        var manager = ClaimManager.get(level.getServer());
        var data = level.getServer().overworld().getDataStorage()
                .computeIfAbsent(ClaimSavedData.TYPE);
        // Keep the saved rules and policy for the finally.
        var oldRules = data.serverRules();
        var oldPolicy = c.policy;
        // providerDecision is switched per mode, and providerEnabled turns the provider into PASS
        // in the finally.
        var providerEnabled = new java.util.concurrent.atomic.AtomicBoolean(true);
        var providerDecision = new java.util.concurrent.atomic.AtomicReference<>(
                ClaimAccessApi.Decision.DENY);
        ClaimAccessApi.register((actor, claim, right) -> providerEnabled.get()
                ? providerDecision.get() : ClaimAccessApi.Decision.PASS);
        level.getServer().getPlayerList().op(
                owner.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
        try {
            // Two passes, forced allow and forced deny. allowed is the result that every forced
            // check in the pass expects.
            for (var mode : List.of(ClaimServerRules.Mode.ALLOW, ClaimServerRules.Mode.DENY)) {
                var allowed = mode == ClaimServerRules.Mode.ALLOW;
                // Give the provider the losing value for this mode. The action
                // branches below add role, group and personal values. In
                // forced-allow mode they all deny; in forced-deny mode they all allow.
                providerDecision.set(allowed ? ClaimAccessApi.Decision.DENY
                        : ClaimAccessApi.Decision.ALLOW);
                // Each right starts from an empty server rule set, so the lock from the previous
                // right does not carry over.
                for (var right : ClaimPermission.values()) {
                    data.serverRules(ClaimServerRules.EMPTY);
                    var person = visitor.getUUID().toString();
                    // Every role, group and personal value starts opposite to
                    // the forced mode.
                    manager.policy(c, ClaimPolicy.EMPTY
                            .base(false, right.key(), !allowed).base(true, right.key(), !allowed)
                            // The area PvP rule also starts opposite to the forced mode.
                            .rule("pvp", !allowed)
                            .withGroups(List.of(new ClaimPolicy.Group("test", "Test",
                                    Map.of(right.key(), !allowed))))
                            .withPeople(List.of(new ClaimPolicy.Person(person, "Visitor",
                                    List.of("test"), Map.of(right.key(), !allowed)))));
                    var before = c.policy;
                    // ADMIN_PERMISSION takes the mode name as subject and the right key as key,
                    // and it must succeed for every right.
                    check(h, send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION,
                            mode.name(), right.key(), "").status().equals("updated"),
                            "Admin must configure every action: " + right);
                    // Example for mode DENY: role, group, person, provider and the area pvp rule
                    // all allow, yet may must return false and the right must no longer be
                    // configurable.
                    check(h, !manager.serverRules().configurable(right)
                                    && manager.may(visitor, level, c.x, c.z, right) == allowed,
                            "Server must override opposite role/group/person/addon values: " + right + " " + mode);
                    for (var action : List.of(ClaimPolicyActionPayload.Action.BASE_RIGHT,
                            ClaimPolicyActionPayload.Action.GROUP_RIGHT,
                            ClaimPolicyActionPayload.Action.PERSON_RIGHT)) {
                        var who = action == ClaimPolicyActionPayload.Action.BASE_RIGHT ? "visitor"
                                : action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? "test" : person;
                        // Each path writes the opposite value, which would change the stored
                        // policy if the lock let it through.
                        check(h, send(owner, c, action, who, right.key(), Boolean.toString(!allowed))
                                        .status().equals("rule_locked"),
                                "Every locked action must reject owner edits: " + right + " " + action);
                    }
                    // Only rights whose ordinal is below LEGACY_COUNT are sent through the legacy
                    // SET_RIGHT payload, which addresses the right by its ordinal.
                    if (right.ordinal() < ClaimPermission.LEGACY_COUNT) {
                        var legacy = new ArrayList<dev.telreren.network.ClaimAreaSnapshotPayload>();
                        dev.telreren.network.ClaimAreaNetwork.process(owner,
                                new dev.telreren.network.ClaimAreaActionPayload(++request,
                                        dev.telreren.network.ClaimAreaActionPayload.Action.SET_RIGHT,
                                        c.dimension, c.x, c.z, c.area, right.ordinal(),
                                        Boolean.toString(!allowed)), legacy::add);
                        check(h, legacy.getFirst().status().equals("rule_locked"),
                                "Legacy requests must not bypass the admin: " + right);
                    }
                    if (right == ClaimPermission.PVP) {
                        // Forcing the PvP action also locks the area PvP rule.
                        check(h, send(owner, c, ClaimPolicyActionPayload.Action.RULE,
                                        "", "pvp", Boolean.toString(!allowed))
                                        .status().equals("rule_locked"),
                                "Forced role PvP must also lock the area PvP rule");
                        // Real damage events must follow the forced mode,
                        // even for the owner.
                        checkPvpDamage(h, owner, visitor, allowed);
                    }
                    // Together, the refused writes must leave the policy equal to the one stored
                    // before the lock.
                    check(h, c.policy.equals(before), "Rejected writes must preserve user values: " + right);
                    // Release the right to owner control, after which it must be configurable
                    // again.
                    send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION,
                            "OWNER", right.key(), "");
                    check(h, manager.serverRules().configurable(right),
                            "Admin release must restore editability: " + right);
                    // PvP is only editable as an area rule, so a role write for
                    // it is rejected even after release.
                    check(h, send(owner, c, ClaimPolicyActionPayload.Action.BASE_RIGHT,
                            "visitor", right.key(), Boolean.toString(!allowed))
                            .status().equals(right == ClaimPermission.PVP ? "pvp_area_only" : "updated"),
                            "Released action must be editable, with PvP only at area level: " + right);
                }
                // Area rules follow the same pattern, with the visitor's base pvp right also set
                // opposite to the forced mode.
                for (var rule : ClaimRule.values()) {
                    data.serverRules(ClaimServerRules.EMPTY);
                    manager.policy(c, ClaimPolicy.EMPTY.rule(rule.key(), !allowed).base(false, "pvp", !allowed));
                    var before = c.policy;
                    // ADMIN_SET with the mode name forces the rule. The value passed here is the
                    // opposite of the forced result.
                    send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_SET, mode.name(),
                            rule.key(), Boolean.toString(!allowed));
                    check(h, !manager.serverRules().configurable(rule)
                                    && manager.rule(level, pos, rule) == allowed,
                            "Every server rule must override the saved area value: " + rule + " " + mode);
                    check(h, send(owner, c, ClaimPolicyActionPayload.Action.RULE, "",
                                    rule.key(), Boolean.toString(!allowed)).status().equals("rule_locked"),
                            "Every locked area rule must reject owner edits: " + rule);
                    if (rule == ClaimRule.PVP) {
                        // A forced area PvP rule also locks the PvP action for
                        // every role, group and person.
                        check(h, !manager.serverRules().configurable(ClaimPermission.PVP),
                                "Area-wide PvP must lock every role/group/person control");
                        check(h, send(owner, c, ClaimPolicyActionPayload.Action.BASE_RIGHT,
                                        "visitor", "pvp", Boolean.toString(!allowed))
                                        .status().equals("rule_locked"),
                                "Area-wide PvP must reject alternative role edits");
                        checkPvpDamage(h, owner, visitor, allowed);
                    }
                    check(h, c.policy.equals(before), "Fixed rule must preserve saved owner values: " + rule);
                    // The release passes the forced value, yet the rule must read back the saved
                    // opposite. In ALLOW mode, for example, the stored false was forced to true
                    // and reads false again after OWNER.
                    send(owner, c, ClaimPolicyActionPayload.Action.ADMIN_SET, "OWNER",
                            rule.key(), Boolean.toString(allowed));
                    check(h, manager.serverRules().configurable(rule)
                                    && manager.rule(level, pos, rule) != allowed,
                            "Release must restore the original area choice: " + rule);
                    // Writing the forced value as an ordinary owner edit must now be accepted.
                    check(h, send(owner, c, ClaimPolicyActionPayload.Action.RULE, "",
                            rule.key(), Boolean.toString(allowed)).status().equals("updated"),
                            "Released rule must be editable again: " + rule);
                }
            }
            // Reached only when both modes passed for every right and every area rule.
            org.slf4j.LoggerFactory.getLogger(ClaimPolicyGameTests.class)
                    .info("BETTER_CLAIM_ALL_SERVER_RULES_PASSED: all 57 rights and 31 area rules in both forced modes, rejected edits, release and PvP melee/projectiles including owners");
        } finally {
            // Disable the provider, restore rules and policy, and revoke operator status on every
            // exit.
            providerEnabled.set(false);
            data.serverRules(oldRules);
            manager.policy(c, oldPolicy);
            level.getServer().getPlayerList().deop(owner.nameAndId());
        }
    }

    // Check the melee attack event and both melee and arrow damage in each
    // direction between the two players.
    private static void checkPvpDamage(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor, boolean allowed) {
        // Both directions are tried, so the owner is tested as attacker as well as target.
        for (var attacker : List.of(visitor, owner)) {
            var target = attacker == owner ? visitor : owner;
            // The attack event must be cancelled exactly when PvP is not allowed.
            check(h, ReferenceNativeEvents.canceled(ReferenceNativeEvents.post(new AttackEntityEvent(attacker, target))) != allowed,
                    "PvP melee must follow the fixed server mode, including owners/admins");
            // The arrow is created only to build an arrow damage source owned by the attacker. It
            // is discarded after both sources have been tried.
            var arrow = EntityTypes.ARROW.create(h.getLevel(), EntitySpawnReason.COMMAND);
            for (var source : List.of(h.getLevel().damageSources().playerAttack(attacker),
                    h.getLevel().damageSources().arrow(arrow, attacker))) {
                // ReferenceDamageProbe is posted once per source, and isInvulnerable must be true
                // exactly when PvP is denied.
                var event = ReferenceNativeEvents.post(new ReferenceDamageProbe(target, source, false));
                check(h, event.isInvulnerable() != allowed,
                        "PvP damage must follow the server mode for melee and projectiles");
            }
            arrow.discard();
        }
    }

    /**
     * Checks that narrow visitor rights act independently of their broader neighbours, using real
     * interaction events and player inventory actions. The cases are trapdoors versus doors,
     * planting, item-frame damage and three ways of dropping items. It leaves four diamonds in the
     * visitor's hand, item_drop allowed in the policy and air at the test point.
     */
    private static void fineInteractions(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor,
                                         ClaimEntry c, BlockPos pos) {
        var level = h.getLevel();
        var manager = ClaimManager.get(level.getServer());
        // Visitor policy: doors allowed, trapdoors denied and planting allowed, with nothing else
        // granted.
        manager.policy(c, ClaimPolicy.EMPTY
                .base(false, "doors", true).base(false, "trapdoors", false)
                .base(false, "plant", true));

        // An empty hand means the right-clicks below test block use, not item use.
        visitor.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        level.setBlockAndUpdate(pos, Blocks.OAK_TRAPDOOR.defaultBlockState());
        check(h, ReferenceNativeEvents.canceled(rightClick(visitor, pos)),
                "Trapdoor override must deny while ordinary doors remain allowed");
        level.setBlockAndUpdate(pos, Blocks.OAK_DOOR.defaultBlockState());
        check(h, !ReferenceNativeEvents.canceled(rightClick(visitor, pos)),
                "Door permission must be independent of trapdoors");

        level.setBlockAndUpdate(pos, Blocks.FARMLAND.defaultBlockState());
        // Seeds on farmland count as planting, which is allowed here without any place or interact
        // right.
        visitor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT_SEEDS));
        check(h, !ReferenceNativeEvents.canceled(rightClick(visitor, pos)),
                "Planting must not require general place or interact permission");

        // Item frames are allowed but general entity damage is denied, so an attack on the frame
        // must pass.
        manager.policy(c, ClaimPolicy.EMPTY
                .base(false, "item_frames", true).base(false, "entity_damage", false));
        var frame = (ItemFrame) EntityTypes.ITEM_FRAME.create(level, EntitySpawnReason.COMMAND);
        frame.setPos(Vec3.atCenterOf(pos));
        check(h, !ReferenceNativeEvents.canceled(ReferenceNativeEvents.post(
                        new AttackEntityEvent(visitor, frame))),
                "Item-frame permission must control damage separately from other entities");

        // Replace the policy so that only item_drop is set, to false.
        manager.policy(c, ClaimPolicy.EMPTY.base(false, "item_drop", false));
        visitor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 5));
        // drop(true) tries to drop the whole stack of five, and the denial must keep all five in
        // the hand.
        visitor.drop(true);
        check(h, visitor.getMainHandItem().getCount() == 5,
                "Denied Q drop must keep every item in the inventory");

        // Slot -999 is vanilla's click-outside-the-window index, so this PICKUP tries to throw the
        // seven carried emeralds out of the inventory.
        visitor.containerMenu.setCarried(new ItemStack(Items.EMERALD, 7));
        visitor.containerMenu.clicked(-999, 0, ContainerInput.PICKUP, visitor);
        check(h, visitor.containerMenu.getCarried().getCount() == 7,
                "Denied outside-inventory drop must keep the cursor stack");
        // In the player inventory menu, hotbar slots start at index 36, so this targets the
        // selected hotbar slot. THROW with button 1 throws the whole stack.
        visitor.containerMenu.clicked(36 + visitor.getInventory().getSelectedSlot(),
                1, ContainerInput.THROW, visitor);
        check(h, visitor.getMainHandItem().getCount() == 5,
                "Denied inventory throw must preserve slot contents");
        // Clear the cursor so the seven emeralds are not carried into later steps.
        visitor.containerMenu.setCarried(ItemStack.EMPTY);

        // Allow item_drop. drop(false) drops a single item, so the stack goes from 5 to 4.
        manager.policy(c, c.policy.base(false, "item_drop", true));
        visitor.drop(false);
        check(h, visitor.getMainHandItem().getCount() == 4,
                "Allowed Q drop must use the ordinary vanilla path");
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Posts a main-hand RightClickBlock event that hits the top face at the block centre. It
     * returns the event after dispatch so callers can check whether it was cancelled.
     */
    private static PlayerInteractEvent.RightClickBlock rightClick(ServerPlayer player, BlockPos pos) {
        return ReferenceNativeEvents.post(new PlayerInteractEvent.RightClickBlock(
                player, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    /**
     * Exercises environment rules through real game code: explosion filtering, spawning, raids,
     * hopper and dropper transfers across the border, fire odds, lava ignition, fluid flow,
     * pressure plates, fake players, egg hatching and entry denial. Private vanilla methods are
     * reached by reflection, whose exceptions propagate to run. Most steps build on c.policy, so
     * earlier rules stay in place.
     */
    private static void environment(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor,
                                    ClaimEntry c, BlockPos pos) throws ReflectiveOperationException {
        var level = h.getLevel();
        var manager = ClaimManager.get(level.getServer());

        // The real event hook filters protected blocks, mobs and players
        // independently, the owner included.
        manager.policy(c, ClaimPolicy.EMPTY
                .rule("explosion_blocks", false).rule("explosion_entities", true)
                .rule("explosion_players", false));
        // The cow is only created and positioned, not added to the level. It serves as a mob entry
        // in the affected-entity list.
        var mob = (Cow) EntityTypes.COW.create(level, EntitySpawnReason.COMMAND);
        mob.setPos(Vec3.atCenterOf(pos));
        // An explosion at the test point with no source entity, used only to build the event and
        // never detonated.
        var explosion = new ServerExplosion(level, null, null, null, Vec3.atCenterOf(pos),
                3.0F, false, Explosion.BlockInteraction.DESTROY);
        // Mutable lists let handlers remove entries, and the check reads what is left.
        var event = ReferenceNativeEvents.post(new ExplosionEvent.Detonate(level, explosion,
                new ArrayList<>(List.of(pos)), new ArrayList<>(List.of(owner, mob))));
        // Expected: the block list empties because explosion_blocks is false, the cow stays
        // because explosion_entities is true, and the owner is removed because explosion_players
        // is false.
        check(h, event.getAffectedBlocks().isEmpty() && event.getAffectedEntities().equals(List.of(mob)),
                "Explosion block, mob and player switches must be independent, including the owner");

        // Natural and spawner spawns follow distinct rules.
        manager.policy(c, c.policy.rule("natural_hostile", false).rule("spawner_hostile", true));
        // A denied spawn may return null or an entity that never joined the level, and both count
        // as denied.
        var natural = EntityTypes.ZOMBIE.spawn(level, pos, EntitySpawnReason.NATURAL);
        check(h, natural == null || !natural.isAddedToLevel(),
                "Natural hostile spawning must be denied");
        var spawner = EntityTypes.ZOMBIE.spawn(level, pos, EntitySpawnReason.SPAWNER);
        check(h, spawner != null && spawner.isAddedToLevel(),
                "Spawner rule must allow a mob independently of the natural rule");
        // Remove the spawner zombie so it does not linger at the test point.
        spawner.discard();

        // Deny an existing raid centre, then deny creation. Finally prove that
        // an allowed claim still reaches vanilla.
        var raid = new Raid(pos, Difficulty.NORMAL);
        manager.policy(c, c.policy.rule("raids", false));
        raid.tick(level);
        check(h, raid.isStopped() && level.getRaids().createOrExtendRaid(owner, pos) == null,
                "Denied raids must stop active centers and prevent creation");
        manager.policy(c, c.policy.rule("raids", true));
        check(h, level.getRaids().createOrExtendRaid(owner, pos) != null,
                "Allowed raids must reach the vanilla creation path");
        // Stop the raid that the allowed call created.
        level.getRaidAt(pos).stop();

        // Hoppers and droppers outside the claim must both respect the border
        // rules when pushing items into it.
        var inside = new BlockPos(c.x * 16, pos.getY(), c.z * 16 + 7);
        var outside = inside.west();
        level.setBlockAndUpdate(inside, Blocks.CHEST.defaultBlockState());
        // The hopper faces east, so it pushes into the chest across the border.
        level.setBlockAndUpdate(outside, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.EAST));
        var hopper = (HopperBlockEntity) level.getBlockEntity(outside);
        var chest = (ChestBlockEntity) level.getBlockEntity(inside);
        hopper.setItem(0, new ItemStack(Items.DIAMOND, 2));
        // ejectItems is private and static, so it is invoked with a null receiver. It returns
        // whether an item moved.
        var push = HopperBlockEntity.class.getDeclaredMethod("ejectItems",
                Level.class, BlockPos.class, HopperBlockEntity.class);
        push.setAccessible(true);
        // With hopper_crossing unset, the transfer must fail and the chest must stay empty. Once
        // the rule is allowed, a real transfer puts a diamond in the chest.
        check(h, !(boolean) push.invoke(null, level, outside, hopper) && chest.isEmpty(),
                "Hoppers must not push items across a denied border");
        manager.policy(c, c.policy.rule("hopper_crossing", true));
        check(h, (boolean) push.invoke(null, level, outside, hopper) && !chest.isEmpty(),
                "Allowing border transfers must restore the real hopper transfer");

        // Replace the hopper with an east-facing dropper holding two emeralds.
        level.setBlockAndUpdate(outside, Blocks.DROPPER.defaultBlockState()
                .setValue(DispenserBlock.FACING, Direction.EAST));
        var dropper = (DispenserBlockEntity) level.getBlockEntity(outside);
        dropper.setItem(0, new ItemStack(Items.EMERALD, 2));
        // dispenseFrom is an instance method, so it is invoked on the dropper block itself.
        var dispense = DropperBlock.class.getDeclaredMethod("dispenseFrom",
                ServerLevel.class, net.minecraft.world.level.block.state.BlockState.class, BlockPos.class);
        dispense.setAccessible(true);
        dispense.invoke(Blocks.DROPPER, level, level.getBlockState(outside), outside);
        // Denied: both emeralds stay. Allowed: one is moved, leaving one.
        check(h, dropper.getItem(0).getCount() == 2,
                "Dropper override must not bypass the border guard");
        manager.policy(c, c.policy.rule("dispenser_crossing", true));
        dispense.invoke(Blocks.DROPPER, level, level.getBlockState(outside), outside);
        check(h, dropper.getItem(0).getCount() == 1,
                "Allowed dropper must transfer one item");
        level.setBlockAndUpdate(inside, Blocks.AIR.defaultBlockState());

        // Vanilla computes fire spread from the combustibility of neighbouring
        // blocks. A protected neighbour therefore contributes no ignition odds,
        // while an enabled rule restores the unchanged vanilla calculation.
        level.setBlockAndUpdate(inside.above(), Blocks.OAK_PLANKS.defaultBlockState());
        var fire = FireBlock.class.getDeclaredMethod("getIgniteOdds",
                net.minecraft.world.level.LevelReader.class, BlockPos.class);
        fire.setAccessible(true);
        // getIgniteOdds is invoked on the fire block, and zero means no ignition odds at that
        // position.
        check(h, (int) fire.invoke(Blocks.FIRE, level, inside) == 0,
                "Protected wood must not contribute fire-spread odds");
        manager.policy(c, c.policy.rule("fire_spread", true));
        check(h, (int) fire.invoke(Blocks.FIRE, level, inside) > 0,
                "Enabled fire spread must retain vanilla flammability");
        level.setBlockAndUpdate(inside.above(), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(outside, Blocks.AIR.defaultBlockState());

        // Deny fire spread again before posting the lava event.
        manager.policy(c, c.policy.rule("fire_spread", false));
        // Lava ignition posts its own event, which the fire rule must cancel too.
        check(h, ReferenceNativeEvents.canceled(ReferenceNativeEvents.post(
                        new BlockEvent.FluidPlaceBlockEvent(level, inside, inside,
                                Blocks.FIRE.defaultBlockState()))),
                "Lava ignition must obey the fire rule too");

        // Call the real spreadTo once against the protected border and once
        // with border crossing allowed.
        var flow = net.minecraft.world.level.material.FlowingFluid.class.getDeclaredMethod("spreadTo",
                net.minecraft.world.level.LevelAccessor.class, BlockPos.class,
                net.minecraft.world.level.block.state.BlockState.class, Direction.class,
                net.minecraft.world.level.material.FluidState.class);
        flow.setAccessible(true);
        // The call targets inside, which was cleared to air, with flow direction east. A denied
        // flow leaves it as air.
        flow.invoke(net.minecraft.world.level.material.Fluids.WATER, level, inside,
                Blocks.AIR.defaultBlockState(), Direction.EAST,
                net.minecraft.world.level.material.Fluids.WATER.defaultFluidState());
        check(h, level.getBlockState(inside).isAir(), "A real fluid spread must stop at a protected border");
        manager.policy(c, c.policy.rule("fluid_crossing", true));
        flow.invoke(net.minecraft.world.level.material.Fluids.WATER, level, inside,
                Blocks.AIR.defaultBlockState(), Direction.EAST,
                net.minecraft.world.level.material.Fluids.WATER.defaultFluidState());
        // An allowed flow must place a water source at inside, which is cleared afterwards.
        check(h, level.getFluidState(inside).isSource(), "Permitted flow must execute vanilla placement");
        level.setBlockAndUpdate(inside, Blocks.AIR.defaultBlockState());

        // Count entities the way a pressure plate does, for blocked and
        // allowed mobs separately.
        var cow = (Cow) EntityTypes.COW.spawn(level, pos, EntitySpawnReason.COMMAND);
        var box = new AABB(pos).inflate(0.5);
        // getEntityCount is private and static, so it is invoked with a null receiver.
        var count = net.minecraft.world.level.block.BasePressurePlateBlock.class.getDeclaredMethod(
                "getEntityCount", Level.class, AABB.class, Class.class);
        count.setAccessible(true);
        manager.policy(c, c.policy.rule("mob_pressure_plates", false));
        // The same single cow must count as 0 with the rule denied and as 1 with it allowed.
        check(h, (int) count.invoke(null, level, box, cow.getClass()) == 0,
                "Blocked mobs must not activate pressure plates");
        manager.policy(c, c.policy.rule("mob_pressure_plates", true));
        check(h, (int) count.invoke(null, level, box, cow.getClass()) == 1,
                "Allowed mobs must activate pressure plates");
        cow.discard();

        // A ServerPlayer built directly from a random profile, with no connection, acts as the
        // automated actor.
        var fake = new ServerPlayer(level.getServer(), level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Automation"),
                ClientInformation.createDefault());
        manager.policy(c, c.policy.base(false, "break", true));
        // Visitors may break at this point, yet the fake player is still refused until
        // fake_players is granted.
        check(h, !manager.may(fake, level, c.x, c.z, ClaimPermission.BREAK),
                "Fake players need their own enable permission");
        // With fake_players granted, the fake player gets the visitor's break right.
        manager.policy(c, c.policy.base(false, "fake_players", true));
        check(h, manager.may(fake, level, c.x, c.z, ClaimPermission.BREAK),
                "Allowed fake players must still use normal action permissions");

        projectileEgg(h, c, pos);

        // With entry denied, record a position outside and step inside: the
        // visitor must be returned. A visitor already inside may keep moving
        // within the same area.
        manager.policy(c, c.policy.base(false, "enter", false));
        // A new protection instance starts the first scenario, and its first tick outside records
        // the position to return to.
        var movement = new ClaimEnvironmentProtection();
        visitor.setPos(Vec3.atCenterOf(outside));
        movement.movement(new TickEvent.PlayerTickEvent.Post(visitor));
        visitor.setPos(Vec3.atCenterOf(inside));
        movement.movement(new TickEvent.PlayerTickEvent.Post(visitor));
        check(h, visitor.blockPosition().equals(outside),
                "Denied entry must return the visitor to the previous position");
        // A fresh instance for the second scenario, whose first tick already sees the visitor
        // inside.
        movement = new ClaimEnvironmentProtection();
        visitor.setPos(Vec3.atCenterOf(inside));
        movement.movement(new TickEvent.PlayerTickEvent.Post(visitor));
        // inside.east(16) lies in the adjacent chunk of the same area, for example x = 96 when c.x
        // = 5.
        visitor.setPos(Vec3.atCenterOf(inside.east(16)));
        movement.movement(new TickEvent.PlayerTickEvent.Post(visitor));
        check(h, visitor.blockPosition().equals(inside.east(16)),
                "A visitor already inside must be able to move through the same area");
    }

    // Seed the egg's Entity#random so that its hit always rolls a chicken,
    // then call onHit directly with the rule denied and allowed.
    private static void projectileEgg(GameTestHelper h, ClaimEntry c, BlockPos pos) throws ReflectiveOperationException {
        var level = h.getLevel();
        var manager = ClaimManager.get(level.getServer());
        // Move the test point to four blocks below the maximum build height, keeping x and z.
        pos = new BlockPos(pos.getX(), level.getMaxY() - 4, pos.getZ());
        // Search upward from 0 for the first seed whose first nextInt(8) returns 0. That seed is
        // later given to the egg's own random.
        long seed = 0;
        while (RandomSource.create(seed).nextInt(8) != 0) seed++;
        // Entity.random and ThrownEgg.onHit are not public, so both are opened by reflection.
        var randomField = Entity.class.getDeclaredField("random");
        randomField.setAccessible(true);
        var hit = ThrownEgg.class.getDeclaredMethod("onHit", HitResult.class);
        hit.setAccessible(true);
        // Chickens are counted in a box inflated two blocks around the hit point.
        var bounds = new AABB(pos).inflate(2.0);
        // Denied first, then allowed, with the same seed each time.
        for (var allowed : new boolean[]{false, true}) {
            manager.policy(c, c.policy.rule("projectile_friendly", allowed));
            var egg = (ThrownEgg) EntityTypes.EGG.create(level, EntitySpawnReason.COMMAND);
            egg.setPos(Vec3.atCenterOf(pos));
            ((RandomSource) randomField.get(egg)).setSeed(seed);
            hit.invoke(egg, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            var chickens = level.getEntitiesOfClass(net.minecraft.world.entity.animal.chicken.Chicken.class, bounds);
            check(h, allowed ? !chickens.isEmpty() : chickens.isEmpty(),
                    "Thrown egg spawning must respect its separate rule (allowed=" + allowed + "),");
            // Remove any chickens so the next pass starts with none in the box.
            chickens.forEach(Entity::discard);
        }
    }
}
