/*
 * Handles a client's claim policy request and answers with a snapshot payload holding a status key
 * and the current values. Admin actions change server-wide rules and need no claim. Other actions
 * edit the policy of the claim at the request's position, after checks on the area and the actor's
 * rights. change checks and applies per-claim edits, and changeSharing rebuilds the group and
 * person lists. Bad input throws IllegalArgumentException, which becomes "invalid", or
 * SharingError, whose message is sent back as the status. Keys that contain ":" are looked up in
 * the addon registry, and other keys are parsed as upper-cased built-in enum names.
 */
package dev.telreren.server;

import dev.telreren.api.v1.ClaimAddonRegistry;
import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimRequestLimiter;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;

public final class ClaimPolicyActions {
    private ClaimPolicyActions() {
    }

    /**
     * A request the limiter refuses is dropped and gets no reply. Otherwise this behaves exactly
     * like process.
     */
    public static void receive(ServerPlayer actor, ClaimPolicyActionPayload p, Consumer<ClaimPolicySnapshotPayload> reply) {
        if (ClaimRequestLimiter.allow(actor, ClaimRequestLimiter.Kind.ACTION)) process(actor, p, reply);
    }

    public static void process(ServerPlayer actor, ClaimPolicyActionPayload p, Consumer<ClaimPolicySnapshotPayload> reply) {
        ClaimManager manager = ClaimManager.get(actor.level().getServer());
        // The four ADMIN_* actions work on server rules only, so the request's position is ignored
        // for them.
        boolean admin = p.action() == ClaimPolicyActionPayload.Action.ADMIN_GET
                || p.action() == ClaimPolicyActionPayload.Action.ADMIN_SET
                || p.action() == ClaimPolicyActionPayload.Action.ADMIN_PERMISSION
                || p.action() == ClaimPolicyActionPayload.Action.ADMIN_RESET;
        // For admin actions claim stays null, so the snapshot carries zero rights and
        // ClaimPolicy.EMPTY.
        ClaimEntry claim = admin ? null : manager.at(p.dimension(), p.x(), p.z());
        String status = "ok";
        boolean editable = false, owner = false;
        if (admin) {
            // For admin actions, editable and owner both mirror the admin check, so a non-admin
            // gets a snapshot that marks nothing editable.
            editable = owner = ClaimManager.isAdmin(actor);
            if (!owner) status = "admin_only";
            else if (p.action() == ClaimPolicyActionPayload.Action.ADMIN_RESET) {
                // A reset needs an empty subject, an empty key and the literal value "confirm".
                // Any other mix is reported as "invalid".
                if (p.subject().isEmpty() && p.key().isEmpty() && p.value().equals("confirm")) {
                    manager.resetServerRules(actor);
                    status = "rules_reset";
                } else status = "invalid";
            } else if (p.action() == ClaimPolicyActionPayload.Action.ADMIN_PERMISSION) try {
                // Mode.valueOf is case-sensitive, so subject must be the exact constant name. A
                // bad name throws and lands in the catch below.
                ClaimServerRules.Mode mode = ClaimServerRules.Mode.valueOf(p.subject());
                if (p.key().contains(":")) {
                    ClaimAddonSetting definition = ClaimAddonRegistry.require(
                            p.key(), ClaimAddonSetting.Kind.PERMISSION);
                    // Only the mode comes from the request. The setting's value is taken from the
                    // addon definition's visitorDefault.
                    manager.setAddonServerRule(actor, definition, new ClaimServerRules.Setting(definition.visitorDefault(), mode));
                } else manager.setServerPermission(
                        actor, ClaimPermission.valueOf(p.key().toUpperCase(Locale.ROOT)), mode);
                status = "updated";
            } catch (IllegalArgumentException invalid) {
                status = "invalid";
            } else if (p.action() == ClaimPolicyActionPayload.Action.ADMIN_SET) try {
                ClaimServerRules.Mode mode = ClaimServerRules.Mode.valueOf(p.subject());
                // Only the literal strings "true" and "false" are accepted, because
                // Boolean.parseBoolean alone would turn any other text into false.
                if (!p.value().equals("true") && !p.value().equals("false")) throw new IllegalArgumentException();
                ClaimServerRules.Setting setting = new ClaimServerRules.Setting(Boolean.parseBoolean(p.value()), mode);
                if (p.key().contains(":")) {
                    manager.setAddonServerRule(actor, ClaimAddonRegistry.require(
                            p.key(), ClaimAddonSetting.Kind.RULE), setting);
                } else manager.setServerRule(actor, ClaimRule.valueOf(p.key().toUpperCase(Locale.ROOT)), setting);
                status = "updated";
            } catch (IllegalArgumentException invalid) {
                status = "invalid";
            }
        } else if (claim == null || !claim.area.equals(p.areaId())) status = "area_changed";
        else if (!(editable = manager.mayManage(actor, claim))) status = "not_owner";
        else {
            // Here owner means the actor may manage managers. change uses it to gate the invite
            // path and the sharing edits.
            owner = manager.mayManageManagers(actor, claim);
            // SharingError is caught before IllegalArgumentException because it is a subclass, and
            // its message becomes the status key.
            try { status = change(manager, actor, claim, p, owner); }
            catch (SharingError error) { status = error.getMessage(); }
            catch (IllegalArgumentException invalid) { status = "invalid"; }
        }
        // Claim rights and policy are included only when the actor may edit and a claim exists.
        // Otherwise they are sent as zeros and EMPTY. Resolved server rules are included in every
        // case.
        reply.accept(new ClaimPolicySnapshotPayload(p.requestId(), status, editable, owner,
                editable && claim != null ? claim.visitorRights : 0, editable && claim != null ? claim.memberRights : 0,
                editable && claim != null ? claim.policy : ClaimPolicy.EMPTY,
                manager.resolvedServerRules(), editable ? manager.safety().pvpSeconds(claim) : 0,
                editable && manager.safety().pvpTarget(claim)));
    }

    /**
     * Checks run in a fixed order: the invite path, the membership check for GROUP_MEMBER, server
     * locks and the PVP ban for right edits, the refusal of person-level actions, and then the
     * switch that builds the new policy. The policy is stored only after the size check passes.
     */
    private static String change(ClaimManager manager, ServerPlayer actor, ClaimEntry claim,
                                 ClaimPolicyActionPayload p, boolean owner) {
        ClaimPolicy policy = claim.policy;
        // When an owner adds a player who is not yet a claim member, an invite is sent instead of
        // editing the policy, and the target must be online. If the target is already a member,
        // the code falls through to changeSharing. Non-owners fall through as well and get
        // "not_owner" in the default branch.
        if (p.action() == ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER && owner) {
            ClaimPolicy.Group group = policy.group(p.subject());
            if (group == null) return "invalid";
            ClaimPolicy.Person target = resolvePerson(actor, claim, p.value());
            if (claim.members.stream().noneMatch(m -> m.id().equals(target.id()))) {
                ServerPlayer online = actor.level().getServer().getPlayerList().getPlayer(UUID.fromString(target.id()));
                if (online == null) return "target_offline";
                // LinkedHashSet keeps the target's existing group order and drops a duplicate. For
                // example, groups [a, b] plus b stays [a, b].
                LinkedHashSet<String> assignment = new LinkedHashSet<>(target.groups());
                assignment.add(group.id());
                return manager.sharing().invite(actor, claim, online, ClaimRole.MEMBER, List.copyOf(assignment));
            }
        }
        // Putting a player into a group needs that player to be a claim member already. Taking a
        // player out ("false") has no such check.
        if (p.action() == ClaimPolicyActionPayload.Action.GROUP_MEMBER && p.value().equals("true")
                && claim.members.stream().noneMatch(m -> m.id().equals(p.subject()))) return "invite_first";
        ClaimPermission legacyRight = null;
        boolean legacyEnabled = false;
        if (p.action() == ClaimPolicyActionPayload.Action.BASE_RIGHT
                || p.action() == ClaimPolicyActionPayload.Action.GROUP_RIGHT
                || p.action() == ClaimPolicyActionPayload.Action.PERSON_RIGHT) {
            // The lock check comes first, so a locked "pvp" key reports "rule_locked" rather than
            // "pvp_area_only".
            if (!configurable(manager.serverRules(), p.key(), ClaimAddonSetting.Kind.PERMISSION)) return "rule_locked";
            if (p.key().equalsIgnoreCase("pvp")) return "pvp_area_only";
        }
        if (p.action() == ClaimPolicyActionPayload.Action.PERSON_RIGHT
                || p.action() == ClaimPolicyActionPayload.Action.ADD_PERSON) {
            // Per-person rights and ADD_PERSON are never applied. Owners are told to use group
            // rights, and anyone else gets "not_owner".
            return owner ? "group_rights_only" : "not_owner";
        }
        switch (p.action()) {
            case GET -> { return "ok"; }
            case RESET -> {
                // subject and key must each be the literal "true" or "false", and they are passed
                // to resetPolicy as two flags. value must be "confirm".
                if (!(p.subject().equals("true") || p.subject().equals("false"))
                        || !(p.key().equals("true") || p.key().equals("false")) || !p.value().equals("confirm")) return "invalid";
                return manager.resetPolicy(actor, claim, Boolean.parseBoolean(p.subject()), Boolean.parseBoolean(p.key()))
                        ? "rules_reset" : "not_owner";
            }
            case BASE_RIGHT -> {
                // An unknown permission key throws here, and the caller turns that into "invalid".
                String key = validatePermission(p.key());
                if (!p.subject().equals("visitor") && !p.subject().equals("member")) return "invalid";
                ClaimPermission right = key.contains(":") ? null : ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
                // Built-in permissions below LEGACY_COUNT are also kept in the claim's bit fields,
                // and legacyEnabled is the bit to write. For "inherit", the bit is set for members
                // and cleared for visitors. For example, member plus "inherit" on a legacy right
                // writes the bit as on.
                if (right != null && right.ordinal() < ClaimPermission.LEGACY_COUNT) {
                    Boolean value = value(p.value());
                    legacyEnabled = value != null ? value : p.subject().equals("member") && right != ClaimPermission.PVP;
                    legacyRight = right;
                }
                policy = policy.base(p.subject().equals("member"), key, value(p.value()));
            }
            case RULE -> {
                if (!configurable(manager.serverRules(), p.key(), ClaimAddonSetting.Kind.RULE)) return "rule_locked";
                // If the requested pvp value equals the one already stored, including both being
                // absent (Objects.equals handles null), any pending pvp change for the claim is
                // cancelled.
                if (p.key().equalsIgnoreCase("pvp") && Objects.equals(value(p.value()), claim.policy.rules().get("pvp")))
                    manager.safety().cancelPvp(claim);
                // Built-in rules are stored under the enum's key(), and addon rules under the key
                // as given.
                policy = policy.rule(p.key().contains(":") ? p.key()
                        : ClaimRule.valueOf(p.key().toUpperCase(Locale.ROOT)).key(), value(p.value()));
            }
            default -> {
                // Every remaining action is a sharing edit, and only actors who may manage
                // managers can make it.
                if (!owner) return "not_owner";
                policy = changeSharing(actor, claim, p);
            }
        }
        // The size check runs before any write, so a policy that is too large leaves both the
        // legacy bit and the stored policy unchanged.
        if (!ClaimPolicySnapshotPayload.fits(policy)) return "policy_too_large";
        // The legacy bit is written before the new policy is stored.
        if (legacyRight != null) {
            manager.setRight(actor, claim, p.subject().equals("member") ? ClaimRole.MEMBER : ClaimRole.VISITOR,
                    legacyRight, legacyEnabled);
        }
        manager.policy(claim, policy);
        // After the write, a running pvp countdown turns the status into "pvp_pending".
        // CREATE_GROUP always reports "updated".
        return p.action() != ClaimPolicyActionPayload.Action.CREATE_GROUP && manager.safety().pvpSeconds(claim) > 0
                ? "pvp_pending" : "updated";
    }

    /**
     * The message is a status key sent to the client. Extending IllegalArgumentException lets the
     * shared helpers throw it wherever plain argument errors are thrown.
     */
    private static final class SharingError extends IllegalArgumentException {
        SharingError(String key) {
            super(key);
        }
    }

    /**
     * Copies the group and person lists, applies one edit to the copies, and builds a new
     * ClaimPolicy with the visitor, member and rule maps unchanged. subject is looked up both as a
     * group id and as a person id. GROUP_RIGHT is handed to changeSharingRight.
     */
    private static ClaimPolicy changeSharing(ServerPlayer actor, ClaimEntry claim, ClaimPolicyActionPayload p) {
        ClaimPolicy policy = claim.policy;
        if (p.action() == ClaimPolicyActionPayload.Action.GROUP_RIGHT) {
            return changeSharingRight(policy, true, p.subject(), p.key(), p.value());
        }
        java.util.ArrayList<ClaimPolicy.Group> groups = new java.util.ArrayList<>(policy.groups());
        java.util.ArrayList<ClaimPolicy.Person> people = new java.util.ArrayList<>(policy.people());
        ClaimPolicy.Group group = policy.group(p.subject());
        ClaimPolicy.Person person = policy.person(p.subject());
        switch (p.action()) {
            case CREATE_GROUP -> {
                String name = name(p.value());
                // The name is checked before the limit, so an invalid name is reported even when
                // the list is full.
                if (groups.size() >= ClaimPolicy.MAX_GROUPS) throw new SharingError("group_limit");
                if (groups.stream().anyMatch(candidate -> candidate.name().equalsIgnoreCase(name)))
                    throw new SharingError("group_duplicate");
                // A new group gets a random UUID string as its id and starts with no rights.
                groups.add(new ClaimPolicy.Group(UUID.randomUUID().toString(), name, Map.of()));
            }
            case RENAME_GROUP -> {
                if (group == null) throw new IllegalArgumentException();
                String name = name(p.value());
                if (groups.stream().anyMatch(candidate -> !candidate.id().equals(group.id())
                        && candidate.name().equalsIgnoreCase(name))) throw new SharingError("group_duplicate");
                // indexOf finds the group because the copied list holds the same record that
                // policy.group returned.
                groups.set(groups.indexOf(group), new ClaimPolicy.Group(group.id(), name, group.rights()));
            }
            case DELETE_GROUP -> {
                if (group == null) throw new IllegalArgumentException();
                groups.remove(group);
                // The deleted group's id is removed from every person's group list.
                people.replaceAll(current -> new ClaimPolicy.Person(current.id(), current.name(),
                        current.groups().stream().filter(id -> !id.equals(group.id())).toList(), current.rights()));
            }
            case ADD_GROUP_PLAYER -> {
                if (group == null) throw new IllegalArgumentException();
                ClaimPolicy.Person resolved = resolvePerson(actor, claim, p.value());
                ClaimPolicy.Person existing = policy.person(resolved.id());
                // The people limit applies only when adding a new entry. Updating an existing
                // person is always allowed.
                if (existing == null && people.size() >= ClaimPolicy.MAX_PEOPLE) throw new SharingError("sharing_limit");
                java.util.ArrayList<String> assigned = new java.util.ArrayList<>(resolved.groups());
                if (!assigned.contains(group.id())) assigned.add(group.id());
                ClaimPolicy.Person updated = new ClaimPolicy.Person(
                        resolved.id(), resolved.name(), assigned, resolved.rights());
                if (existing == null) people.add(updated);
                else people.set(people.indexOf(existing), updated);
            }
            case REMOVE_PERSON -> {
                if (person == null) throw new IllegalArgumentException();
                people.remove(person);
            }
            case GROUP_MEMBER -> {
                // For GROUP_MEMBER, key is the group id and subject is the person id.
                if (policy.group(p.key()) == null) throw new IllegalArgumentException();
                if (person == null) {
                    ClaimEntry.Member member = claim.members.stream().filter(m -> m.id().equals(p.subject()))
                            .findFirst().orElseThrow(IllegalArgumentException::new);
                    // A member with no policy entry who is being removed from a group, or set to
                    // "inherit", leaves the policy as it was. No empty entry is created.
                    if (!Boolean.TRUE.equals(value(p.value()))) return policy;
                    if (people.size() >= ClaimPolicy.MAX_PEOPLE) throw new SharingError("sharing_limit");
                    person = new ClaimPolicy.Person(member.id(), member.name(), List.of(), Map.of());
                    people.add(person);
                }
                java.util.ArrayList<String> assigned = new java.util.ArrayList<>(person.groups());
                // Any value other than "true", including "inherit", removes the group from the
                // person.
                if (Boolean.TRUE.equals(value(p.value()))) {
                    if (!assigned.contains(p.key())) assigned.add(p.key());
                } else assigned.remove(p.key());
                people.set(people.indexOf(person), new ClaimPolicy.Person(
                        person.id(), person.name(), assigned, person.rights()));
            }
            default -> throw new IllegalArgumentException();
        }
        ClaimPolicy updated = new ClaimPolicy(policy.visitors(), policy.members(), policy.rules(), groups, people);
        // Only these two actions can take groups away from people, so only they pass the claim's
        // members to withoutEmptyMembers.
        if (p.action() == ClaimPolicyActionPayload.Action.DELETE_GROUP
                || (p.action() == ClaimPolicyActionPayload.Action.GROUP_MEMBER
                && p.value().equals("false"))) return updated.withoutEmptyMembers(claim.members);
        return updated;
    }

    /**
     * Finds the group or person whose id equals subject, checks the key and value, and applies the
     * change through ClaimPolicy.change. If change returns the same map instance, the original
     * policy is returned unchanged. An unknown subject throws IllegalArgumentException.
     */
    public static ClaimPolicy changeSharingRight(ClaimPolicy policy, boolean groupRight,
                                                 String subject, String permission, String setting) {
        if (groupRight) {
            for (int index = 0; index < policy.groups().size(); index++) {
                ClaimPolicy.Group group = policy.groups().get(index);
                if (!group.id().equals(subject)) continue;
                String key = validatePermission(permission);
                Map<String, Boolean> rights = ClaimPolicy.change(group.rights(), key, value(setting));
                if (rights == group.rights()) return policy;
                java.util.ArrayList<ClaimPolicy.Group> groups = new java.util.ArrayList<>(policy.groups());
                groups.set(index, new ClaimPolicy.Group(group.id(), group.name(), rights));
                return policy.withGroups(groups);
            }
            throw new IllegalArgumentException();
        }
        for (int index = 0; index < policy.people().size(); index++) {
            ClaimPolicy.Person person = policy.people().get(index);
            if (!person.id().equals(subject)) continue;
            String key = validatePermission(permission);
            Map<String, Boolean> rights = ClaimPolicy.change(person.rights(), key, value(setting));
            if (rights == person.rights()) return policy;
            java.util.ArrayList<ClaimPolicy.Person> people = new java.util.ArrayList<>(policy.people());
            people.set(index, new ClaimPolicy.Person(person.id(), person.name(), person.groups(), rights));
            return policy.withPeople(people);
        }
        throw new IllegalArgumentException();
    }

    /**
     * The name must have 1 to 64 characters after stripping and no control characters. An exact
     * online-name lookup is tried first. Otherwise matchingPlayers must return exactly one id, and
     * that id must be a claim member or an entry already saved in the policy. The result keeps any
     * groups and rights already saved for that id.
     */
    private static ClaimPolicy.Person resolvePerson(ServerPlayer actor, ClaimEntry claim, String input) {
        String name = input.strip();
        if (name.isBlank() || name.length() > 64 || name.codePoints().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException();
        ServerPlayer online = actor.level().getServer().getPlayerList().getPlayerByName(name);
        ClaimManager manager = ClaimManager.get(actor.level().getServer());
        String id;
        String display;
        if (online != null) {
            id = online.getStringUUID();
            display = online.getGameProfile().name();
        } else {
            List<String> matches = manager.sharing().matchingPlayers(actor, claim, name);
            if (matches.size() > 1) throw new SharingError("name_ambiguous");
            if (matches.isEmpty()) {
                // When no player matches, typing the owner's name gives "sharing_protected" rather
                // than "person_unknown".
                if (manager.playerName(claim.owner, claim.ownerName).equalsIgnoreCase(name))
                    throw new SharingError("sharing_protected");
                throw new SharingError("person_unknown");
            }
            id = matches.getFirst();
            ClaimEntry.Member known = claim.members.stream().filter(m -> m.id().equals(id)).findFirst().orElse(null);
            ClaimPolicy.Person saved = claim.policy.person(id);
            if (known == null && saved == null) throw new SharingError("person_unknown");
            display = manager.playerName(id, known != null ? known.name() : saved.name());
        }
        // This check covers both lookup paths, including an owner who is online.
        if (id.equals(claim.owner)) throw new SharingError("sharing_protected");
        ClaimPolicy.Person existing = claim.policy.person(id);
        return new ClaimPolicy.Person(id, display, existing == null ? List.of() : existing.groups(),
                existing == null ? Map.of() : existing.rights());
    }

    /**
     * Matching is case-sensitive. "inherit" maps to null, meaning no override, and any other
     * string throws.
     */
    private static Boolean value(String value) {
        return switch (value) {
            case "true" -> true;
            case "false" -> false;
            case "inherit" -> null;
            default -> throw new IllegalArgumentException();
        };
    }

    /**
     * Returns the stored form of a permission key. Addon keys go through the registry, and
     * built-in names are upper-cased and mapped through the enum's key(). Unknown keys throw
     * IllegalArgumentException.
     */
    private static String validatePermission(String key) {
        return key.contains(":")
                ? ClaimAddonRegistry.require(key, ClaimAddonSetting.Kind.PERMISSION).key()
                : ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)).key();
    }

    /**
     * kind decides whether a built-in key is parsed as a ClaimPermission or a ClaimRule. Addon
     * keys are required to match that kind.
     */
    private static boolean configurable(ClaimServerRules rules, String key, ClaimAddonSetting.Kind kind) {
        if (key.contains(":")) return rules.configurable(ClaimAddonRegistry.require(key, kind));
        return kind == ClaimAddonSetting.Kind.PERMISSION
                ? rules.configurable(ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)))
                : rules.configurable(ClaimRule.valueOf(key.toUpperCase(Locale.ROOT)));
    }

    /**
     * A group name must have 1 to 24 characters after stripping, with no control characters and no
     * section sign.
     */
    private static String name(String input) {
        String name = input.strip();
        if (name.isEmpty() || name.length() > 24
                || name.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '\u00a7'))
            throw new SharingError("group_name_invalid");
        return name;
    }
}
