/*
 * Drives the claim addon API end to end against a real claim. Each edit goes through
 * ClaimPolicyNetwork.process, the same handler an editor packet reaches, and each outcome is
 * checked through ClaimAccessApi. The run covers owner rights, groups, personal overrides, admin
 * locks, packet codecs, JSON persistence, reset and unknown ids. The server rules and the claim
 * policy are saved first and restored in a finally block, and each step builds on the policy state
 * the previous steps left behind.
 */
package dev.telreren.forgetest;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.api.v1.ClaimAccessResult;
import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSavedData;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

import org.slf4j.LoggerFactory;

final class ClaimAddonGameTests {
    /**
     * Pre-incremented before each send, so the first request id is 7001. It is static, so ids keep
     * rising across runs in the same JVM.
     */
    private static int request = 7000;

    /**
     * Builds an action packet addressed to the claim's dimension, coordinates and area, and
     * returns the snapshot the handler sends back. The snapshot's status string is what most
     * checks compare.
     */
    private static ClaimPolicySnapshotPayload send(ServerPlayer actor, ClaimEntry c, ClaimPolicyActionPayload.Action action, String subject, String key, String value) {
        ArrayList<ClaimPolicySnapshotPayload> replies = new ArrayList<>();
        ClaimPolicyNetwork.process(actor, new ClaimPolicyActionPayload(++request, action,
                c.dimension, c.x, c.z, c.area, subject, key, value), replies::add);
        // Only the first reply is used. If process sent no reply, getFirst throws
        // NoSuchElementException and the test fails.
        return replies.getFirst();
    }
    private static void check(GameTestHelper h, boolean ok, String message) { h.assertTrue(ok, Component.literal(message)); }

    static void run(GameTestHelper h, ServerPlayer owner, ServerPlayer visitor, ClaimEntry claim, ClaimEntry adjacent, BlockPos pos) {
        ClaimManager manager = ClaimManager.get(h.getLevel().getServer());
        // The claim data lives in the overworld's storage. Its rules are captured along with the
        // claim's policy so the finally block can put both back.
        ClaimSavedData data = h.getLevel().getServer().overworld().getDataStorage().computeIfAbsent(ClaimSavedData.TYPE);
        ClaimServerRules oldRules = data.serverRules();
        ClaimPolicy oldPolicy = claim.policy;
        ClaimAddonSetting hand = ClaimAddonFixtures.HAND;
        ClaimAddonSetting potion = ClaimAddonFixtures.POTION;
        ClaimAddonSetting area = ClaimAddonFixtures.AREA;
        // Picks a block inside the adjacent claim's chunk, two blocks in from its corner. For
        // example, adjacent.x = 3 gives block x 3 * 16 + 2 = 50. The checks query this block
        // rather than the edited claim.
        BlockPos target = new BlockPos(adjacent.x * 16 + 2, pos.getY(), adjacent.z * 16 + 2);
        String player = visitor.getUUID().toString();
        try {
            // Factory rules plus an empty policy mean the first checks see only the defaults the
            // addon settings declare.
            data.serverRules(ClaimServerRules.factoryDefaults());
            manager.policy(claim, ClaimPolicy.EMPTY);
            check(h, !ClaimAccessApi.may(visitor, h.getLevel(), target, hand.id()), "Untrusted visitor follows addon default");
            check(h, ClaimAccessApi.may(visitor, h.getLevel(), target, potion.id()), "Separate potion default stays independent");
            check(h, send(visitor, claim, ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", hand.key(), "true").status().equals("not_owner"), "Untrusted players cannot edit addon rights");
            check(h, send(owner, claim, ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", hand.key(), "true").status().equals("updated"), "Registered addon permission saves via normal editor packet");
            // The right was edited through the claim entry, yet it holds at the adjacent target
            // and in adjacent.policy. Both entries must therefore share the same area policy.
            check(h, ClaimAccessApi.may(visitor, h.getLevel(), target, hand.id()) && adjacent.policy.visitors().get(hand.key()), "Addon permissions apply to the target's entire area");
            // Covers an unknown namespace and an unregistered path in the test namespace; both
            // must come back "invalid" instead of creating a setting.
            for (String unknown : List.of("unknown:action", "claim_test:typo")) check(h, send(owner, claim, ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", unknown, "true").status().equals("invalid"), "Forged addon IDs cannot create settings");
            check(h, send(owner, claim, ClaimPolicyActionPayload.Action.RULE, "", hand.key(), "true").status().equals("invalid"), "Actions cannot be edited as area rules");
            check(h, send(owner, claim, ClaimPolicyActionPayload.Action.BASE_RIGHT, "visitor", area.key(), "true").status().equals("invalid"), "Area rules cannot be edited as actions");
            check(h, send(owner, claim, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, "DENY", hand.key(), "").status().equals("admin_only"), "Owners cannot impose server locks");

            // The new group is taken as the last entry in the group list, so CREATE_GROUP is
            // expected to append.
            send(owner, claim, ClaimPolicyActionPayload.Action.CREATE_GROUP, "", "", "Healers");
            String group = claim.policy.groups().getLast().id();
            manager.trust(owner, claim, visitor, ClaimRole.MEMBER);
            send(owner, claim, ClaimPolicyActionPayload.Action.ADD_PERSON, "", "", visitor.getGameProfile().name());
            // The visitor is trusted only while ADD_PERSON runs. After this, the checks below rest
            // on group and personal entries alone, not on the MEMBER role.
            manager.untrust(owner, claim, visitor.getUUID());
            send(owner, claim, ClaimPolicyActionPayload.Action.GROUP_MEMBER, player, group, "true");
            check(h, send(owner, claim, ClaimPolicyActionPayload.Action.GROUP_RIGHT, group, hand.key(), "false").status().equals("updated"), "Addon group rights save");
            check(h, !ClaimAccessApi.may(visitor, h.getLevel(), target, hand.id()), "Addon group denial is enforced");
            send(owner, claim, ClaimPolicyActionPayload.Action.PERSON_RIGHT, player, hand.key(), "true");
            // The reason must be PERSONAL, not merely an allow, which shows the person entry
            // outranked the group's "false".
            check(h, ClaimAccessApi.check(visitor, h.getLevel(), target, hand.id()).reason() == ClaimAccessResult.Reason.PERSONAL,
                    "Individual exception wins over group");
            // This stored "false" is what must come back after the admin locks are lifted further
            // down.
            send(owner, claim, ClaimPolicyActionPayload.Action.RULE, "", area.key(), "false");
            check(h, !ClaimAccessApi.allowsRule(h.getLevel(), target, area.id()), "Addon area rule affects every actor");

            MinecraftServer server = h.getLevel().getServer();
            // ADMIN_ actions need operator status. The inner finally always deops the owner, even
            // when a check throws.
            server.getPlayerList().op(owner.nameAndId(), Optional.of(LevelBasedPermissionSet.GAMEMASTER), Optional.empty());
            try {
                // Runs DENY first, then ALLOW. Under each mode the result must follow the mode,
                // not the stored choices.
                for (ClaimServerRules.Mode mode : List.of(ClaimServerRules.Mode.DENY, ClaimServerRules.Mode.ALLOW)) {
                    check(h, send(owner, claim, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, mode.name(), hand.key(), "").status().equals("updated"), "Admin updates addon action mode");
                    send(owner, claim, ClaimPolicyActionPayload.Action.ADMIN_SET, mode.name(), area.key(), "true");
                    // The owner and the visitor, who holds a personal "true", must both get
                    // exactly the mode's answer.
                    for (ServerPlayer actor : List.of(owner, visitor)) check(h, ClaimAccessApi.may(actor, h.getLevel(), target, hand.id()) == (mode == ClaimServerRules.Mode.ALLOW), "Admin lock precedes owner and personal overrides");
                    check(h, ClaimAccessApi.allowsRule(h.getLevel(), target, area.id()) == (mode == ClaimServerRules.Mode.ALLOW), "Admin locks addon environmental rules");
                    for (ClaimPolicyActionPayload.Action action : List.of(ClaimPolicyActionPayload.Action.BASE_RIGHT, ClaimPolicyActionPayload.Action.GROUP_RIGHT, ClaimPolicyActionPayload.Action.PERSON_RIGHT)) {
                        // Each scope is aimed at its own subject: the visitor base right, the
                        // group id, or the visitor's UUID.
                        String subject = action == ClaimPolicyActionPayload.Action.BASE_RIGHT ? "visitor" : action == ClaimPolicyActionPayload.Action.GROUP_RIGHT ? group : player;
                        check(h, send(owner, claim, action, subject, hand.key(), "false").status().equals("rule_locked"), "Locked addon permission rejects every direct packet");
                    }
                    check(h, send(owner, claim, ClaimPolicyActionPayload.Action.RULE, "", area.key(), "false").status().equals("rule_locked"), "Locked addon rule rejects direct packets");
                }
                // Setting both settings back to OWNER lifts the locks without touching the stored
                // values.
                send(owner, claim, ClaimPolicyActionPayload.Action.ADMIN_PERMISSION, "OWNER", hand.key(), "");
                send(owner, claim, ClaimPolicyActionPayload.Action.ADMIN_SET, "OWNER", area.key(), "true");
            } finally { server.getPlayerList().deop(owner.nameAndId()); }
            // Checked after deop, so the restored "false" from the area rule edit is read with no
            // admin lock in force.
            check(h, !ClaimAccessApi.allowsRule(h.getLevel(), target, area.id()), "Unlock restores stored addon area choice");

            // One buffer is reused for three encodings. It is cleared between them and released in
            // the finally block.
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), h.getLevel().registryAccess());
            try {
                ClaimAddonCatalogPayload catalog = new ClaimAddonCatalogPayload(ClaimAddonRegistry.definitions());
                ClaimAddonCatalogPayload.STREAM_CODEC.encode(wire, catalog);
                // Equality after encode then decode shows the codec keeps every field that equals
                // compares.
                check(h, ClaimAddonCatalogPayload.STREAM_CODEC.decode(wire).equals(catalog), "Server catalog transmits metadata, translations and defaults");
                wire.clear();
                ClaimPolicySnapshotPayload snapshot = send(owner, claim, ClaimPolicyActionPayload.Action.GET, "", "", "");
                ClaimPolicySnapshotPayload.STREAM_CODEC.encode(wire, snapshot);
                check(h, ClaimPolicySnapshotPayload.STREAM_CODEC.decode(wire).equals(snapshot), "Addon overrides survive the network");
                // The buffer holds only a count of 65 and no entries. Decoding must throw
                // IllegalArgumentException on that count alone, per the check's message before any
                // allocation.
                wire.clear(); wire.writeVarInt(65); boolean rejected = false;
                try { ClaimAddonCatalogPayload.STREAM_CODEC.decode(wire); } catch (IllegalArgumentException e) { rejected = true; }
                check(h, rejected, "Oversized catalog is rejected before allocation");
            } finally { wire.release(); }

            // Round-trips the adjacent entry through JSON and compares the result with the claim's
            // live policy. This works because both entries hold the same area policy.
            ClaimEntry persisted = ClaimEntry.CODEC.parse(JsonOps.INSTANCE,
                    ClaimEntry.CODEC.encodeStart(JsonOps.INSTANCE, adjacent).getOrThrow()).getOrThrow();
            check(h, persisted.policy.equals(claim.policy), "Addon groups, people and rules survive persistence");
            // After the reset, both the group "false" and the personal "true" for HAND must be
            // gone, and the area rule's earlier "false" must no longer apply.
            send(owner, claim, ClaimPolicyActionPayload.Action.RESET, "true", "true", "confirm");
            check(h, !ClaimAccessApi.may(visitor, h.getLevel(), target, hand.id()) && ClaimAccessApi.allowsRule(h.getLevel(), target, area.id()),
                    "Reset restores addon defaults including group/personal overrides");

            Identifier missing = Identifier.parse("unknown:revive");
            // An unregistered id is denied even to the claim owner.
            check(h, !ClaimAccessApi.may(owner, h.getLevel(), pos, missing), "Missing integration must fail closed, even for owner");
            // A rule id passed to may, or a permission id passed to allowsRule, must be denied
            // rather than matched across kinds.
            check(h, !ClaimAccessApi.may(owner, h.getLevel(), pos, area.id()) && !ClaimAccessApi.allowsRule(h.getLevel(), pos, hand.id()),
                    "Wrong API query kind fails closed");
            // 160000 blocks is 10000 chunks east of the test position; the check treats that block
            // as outside any claim.
            BlockPos wilderness = pos.offset(160000, 0, 0);
            check(h, ClaimAccessApi.may(visitor, h.getLevel(), wilderness, hand.id()) && !ClaimAccessApi.may(visitor, h.getLevel(), wilderness, missing),
                    "Only registered actions may pass in wilderness");
            boolean frozen = false;
            // Registering at this point must throw IllegalStateException; any other outcome fails
            // the check below.
            try { ClaimAddonRegistry.register(hand); } catch (IllegalStateException e) { frozen = true; }
            check(h, frozen, "Registration freezes before server startup");
            LoggerFactory.getLogger(ClaimAddonGameTests.class).info(
                    "BETTER_CLAIM_ADDON_TEST_PASSED: registration, real API, area targeting, all scopes, authoritative locks, packets, persistence, reset and unknown IDs");
        } finally {
            // The visitor is untrusted here as well, so trust is removed even when a check fails
            // midway.
            manager.untrust(owner, claim, visitor.getUUID());
            data.serverRules(oldRules); manager.policy(claim, oldPolicy);
        }
    }
}
