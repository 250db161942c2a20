/*
 * Keeps timed offers of a member or manager role, with groups, to a claim's players, and answers
 * the sharing screen's roster and change requests. process checks the claim and the actor, clears
 * stale offers, then either pages the roster or sends a single player's change to change. change
 * either writes sharing through the manager at once or, when a visitor is offered a role, stores
 * an Invite in pending and delivers it, and answer later applies or drops it. Reads of pending
 * first remove expired or invalidated offers, and each removal tells an online recipient to
 * dismiss its prompt.
 */
package dev.telreren.claim;

import dev.telreren.network.ClaimInvitationPayload;
import dev.telreren.network.ClaimInvitationUpdate;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Pending invitations and role changes for a claim's sharing list. */
public final class ClaimSharing {
	/**
	 * token keys pending and is sent to the recipient, while revision is shown only to players who
	 * may withdraw the offer and must match on cancel. originalGroups holds the target's groups at
	 * send time, so any later change makes the offer invalid. expires is a System.nanoTime
	 * deadline.
	 */
	private record Invite(UUID token, UUID revision, UUID actor, String actorName, UUID target, String name,
			String owner, String area, String dimension, ClaimRole role, List<String> groups,
			List<String> originalGroups, boolean adminInvite, long expires) {}

	/**
	 * Insertion order lets scans such as find and login see offers in the order they were sent.
	 */
	private final Map<UUID, Invite> pending = new LinkedHashMap<>();
	private final ClaimManager manager;
	private final MinecraftServer server;

	ClaimSharing(ClaimManager manager, MinecraftServer server) {
		this.manager = manager;
		this.server = server;
	}

	public ClaimSharingPayload.Snapshot process(ServerPlayer actor, ClaimSharingPayload p) {
		ClaimEntry claim = manager.at(p.dimension(), p.x(), p.z());
		// A claim found at the same area where the actor lacks manage rights gives "not_owner". No
		// claim, or a different area at that spot, gives "area_changed".
		if (claim == null || !claim.area.equals(p.area()) || !manager.mayManage(actor, claim)) {
			return new ClaimSharingPayload.Snapshot(p.requestId(),
					claim != null && claim.area.equals(p.area()) ? "not_owner" : "area_changed",
					false, 0, 0, List.of(), List.of());
		}
		// Runs before any row is built, so expired or invalidated offers never show up in rows or
		// counts.
		reconcileInvitations(claim);
		boolean owner = manager.mayManageManagers(actor, claim);
		List<ClaimSharingPayload.Group> groups = claim.policy.groups().stream()
				.map(g -> new ClaimSharingPayload.Group(g.id(), g.name())).toList();
		String status = "ok";
		int page = 0;
		int total;
		List<ClaimSharingPayload.Player> rows;
		if (p.action() == ClaimSharingPayload.Action.ROSTER) {
			Map<String, String> names = rosterNames(claim);
			String filter = p.filter().toLowerCase(Locale.ROOT);
			// A row matches when its display name contains the lower-cased filter or its key
			// equals the filter exactly, which allows searching by UUID string.
			List<Map.Entry<String, String>> entries = names.entrySet().stream()
					.filter(e -> e.getValue().toLowerCase(Locale.ROOT).contains(filter)
							|| e.getKey().equals(filter))
					.sorted(Map.Entry.<String, String>comparingByValue(String.CASE_INSENSITIVE_ORDER)
							.thenComparing(Map.Entry.comparingByKey()))
					.toList();
			int sharingRowsPerPage = 6;
			total = entries.size();
			// The page is clamped to the last page. For 13 entries the last page is (13-1)/6 = 2,
			// and for 0 entries (0-1)/6 truncates to 0.
			page = Math.clamp(p.page(), 0, Math.max(0,
					(total - 1) / sharingRowsPerPage));
			rows = entries.stream().skip(page * (long) sharingRowsPerPage).limit(sharingRowsPerPage)
					.map(e -> {
						// Keys that do not parse as UUIDs are skipped, as are rows that resolve to
						// no name.
						try { return row(actor, claim, UUID.fromString(e.getKey())); }
						catch (IllegalArgumentException ex) { return null; }
					}).filter(Objects::nonNull).toList();
		} else if (p.action() != ClaimSharingPayload.Action.ONLINE) {
			// Only a single-player request is applied. With more players the status is
			// "sharing_changed", but their rows are still returned.
			status = p.players().size() == 1 ? change(actor, claim, p, owner) : "sharing_changed";
			rows = p.players().stream().distinct().map(id -> row(actor, claim, id))
					.filter(Objects::nonNull).toList();
			total = rows.size();
		} else {
			rows = p.players().stream().distinct().map(id -> row(actor, claim, id))
					.filter(Objects::nonNull).toList();
			total = rows.size();
		}
		return new ClaimSharingPayload.Snapshot(p.requestId(), status, owner, page, total, groups, rows);
	}

	/**
	 * An offer is tied to dimension, area and owner rather than to one ClaimEntry object.
	 */
	private static boolean matches(Invite i, ClaimEntry c) {
		return i.dimension.equals(c.dimension) && i.area.equals(c.area) && i.owner.equals(c.owner);
	}

	private Invite find(ClaimEntry c, UUID id) {
		for (Invite i : pending.values()) if (i.target.equals(id) && matches(i, c)) return i;
		return null;
	}

	private boolean mayWithdraw(ServerPlayer actor, ClaimEntry claim, Invite offer) {
		return offer.actor.equals(actor.getUUID()) || manager.mayManageManagers(actor, claim);
	}

	/** Withdraws a pending invite to the player before a direct grant; false if the actor may not withdraw it. */
	boolean clearInvitationForGrant(ServerPlayer actor, ClaimEntry claim, UUID target) {
		// Returns true when there is no offer to clear.
		reconcileInvitations(claim);
		Invite offer = find(claim, target);
		if (offer == null) return true;
		if (!mayWithdraw(actor, claim, offer)) return false;
		finish(offer, "invite_cancelled");
		return true;
	}

	void closeAreaInvitations(ClaimEntry area) {
		removeOffers(offer -> matches(offer, area));
	}

	void closeOwnerInvitations(String owner) {
		removeOffers(offer -> offer.owner.equals(owner));
	}

	void reconcileInvitations(ClaimEntry claim) {
		if (pending.isEmpty()) return;
		long now = System.nanoTime();
		// Expiry is checked on every offer of every claim, but validity only on this claim's
		// offers. The subtraction keeps the nanoTime comparison correct if the clock wraps.
		removeOffers(offer -> now - offer.expires >= 0
				|| matches(offer, claim) && invalid(offer, claim));
	}

	private boolean invalid(Invite offer, ClaimEntry claim) {
		// An offer is invalid when the target's groups changed since sending, an offered group is
		// gone or duplicated, or the sender's authority is revoked.
		ClaimPolicy.Person person = claim.policy.person(offer.target.toString());
		List<String> groups = person == null ? List.of() : person.groups();
		return !same(groups, offer.originalGroups) || !validGroups(claim, offer.groups)
				|| invitationAuthority(claim, offer,
						server.getPlayerList().getPlayer(offer.actor)) == Authority.REVOKED;
	}

	private void removeOffers(Predicate<Invite> remove) {
		// Removing through the iterator allows removal while the values are being iterated.
		Iterator<Invite> iter = pending.values().iterator();
		while (iter.hasNext()) {
			Invite offer = iter.next();
			if (remove.test(offer)) { iter.remove(); dismiss(offer); }
		}
	}

	private void dismiss(Invite offer) {
		ServerPlayer recipient = server.getPlayerList().getPlayer(offer.target);
		if (recipient != null) ClaimNetwork.sendInvitationUpdate(recipient,
				new ClaimInvitationUpdate.Dismiss(offer.token));
	}

	public void login(ServerPlayer recipient) {
		// Iterates a copy, because finish removes entries from pending during the loop.
		for (Invite invite : List.copyOf(pending.values())) {
			if (!invite.target.equals(recipient.getUUID())) continue;
			ClaimEntry claim = manager.areaRepresentative(invite.dimension, invite.owner, invite.area);
			if (claim == null || System.nanoTime() - invite.expires >= 0 || invalid(invite, claim)) {
				finish(invite, "invite_gone");
			} else {
				deliver(recipient, claim, invite, false);
			}
		}
	}

	private static boolean managerMayInvite(ClaimEntry claim, UUID actor, List<String> current,
			List<String> offered) {
		ClaimPolicy.Person member = claim.policy.person(actor.toString());
		// An offer with the target's groups unchanged is always allowed. Otherwise the actor needs
		// a person entry, must keep every current group and may only add groups they hold. With
		// current [a] and held [b], offering [a,b] passes and [b] fails.
		if (same(current, offered)) return true;
		return member != null && offered.containsAll(current)
				&& offered.stream().allMatch(id -> current.contains(id) || member.groups().contains(id));
	}

	/**
	 * OFFLINE_ADMIN marks an admin's offer whose sender is offline, and answer keeps it pending
	 * instead of dropping it.
	 */
	private enum Authority { VALID, OFFLINE_ADMIN, REVOKED }

	private Authority invitationAuthority(ClaimEntry claim, Invite offer, ServerPlayer sender) {
		boolean ordinaryOffer = offer.role == ClaimRole.MEMBER
				&& managerMayInvite(claim, offer.actor, offer.originalGroups, offer.groups);
		// An online sender who may manage managers is always valid. Other online senders are valid
		// only for member-role offers within their own groups while they still have manage rights.
		if (sender != null) {
			if (manager.mayManageManagers(sender, claim)) return Authority.VALID;
			return ordinaryOffer && manager.mayManage(sender, claim)
					? Authority.VALID : Authority.REVOKED;
		}
		// With the sender offline, a player claim accepts its owner or a listed manager making an
		// ordinary offer. Server claims fall through to the admin flag.
		if (!claim.isServerClaim()) {
			if (claim.owner.equals(offer.actor.toString())) return Authority.VALID;
			if (ordinaryOffer && claim.members.stream().anyMatch(m -> m.role() == ClaimRole.MANAGER
					&& m.id().equals(offer.actor.toString()))) return Authority.VALID;
		}
		return offer.adminInvite ? Authority.OFFLINE_ADMIN : Authority.REVOKED;
	}

	private ClaimSharingPayload.Player row(ServerPlayer actor, ClaimEntry c, UUID id) {
		String key = id.toString();
		ServerPlayer online = actor.level().getServer().getPlayerList().getPlayer(id);
		ClaimEntry.Member member = c.members.stream().filter(m -> m.id().equals(key)).findFirst().orElse(null);
		ClaimPolicy.Person person = c.policy.person(key);
		Invite invite = find(c, id);
		// The name comes from the online profile, then the member entry, then the policy person,
		// then the invite. A player with none of these gets no row.
		String name = online != null ? online.getGameProfile().name()
				: member != null ? member.name()
				: person != null ? person.name()
				: invite != null ? invite.name : null;
		if (name == null) return null;
		if (online == null) name = manager.playerName(key, name);
		// A person entry counts as personal when the player is not a member, or when the entry is
		// not empty.
		boolean personal = person != null && (member == null || !person.empty());
		boolean canCancel = invite != null && mayWithdraw(actor, c, invite);
		return new ClaimSharingPayload.Player(id, name,
				c.owner.equals(key) ? ClaimRole.OWNER : member == null ? ClaimRole.VISITOR : member.role(),
				person == null ? List.of() : person.groups(), personal,
				canCancel ? invite.revision : null,
				invite == null ? ClaimRole.VISITOR : invite.role,
				invite == null ? List.of() : invite.groups);
	}

	public String invite(ServerPlayer actor, ClaimEntry claim, ServerPlayer recipient,
			ClaimRole role, List<String> groups) {
		return invite(actor, claim, recipient, role, groups, false);
	}

	public String invite(ServerPlayer actor, ClaimEntry claim, ServerPlayer recipient,
			ClaimRole role, List<String> groups, boolean clearGroups) {
		// clearGroups rejects the request the same way an empty group list does.
		if (groups.isEmpty()
				|| clearGroups) return "group_required";
		if (!manager.mayManage(actor, claim)) return "not_owner";
		if (role != ClaimRole.MEMBER && role != ClaimRole.MANAGER) return "invalid";
		reconcileInvitations(claim);
		ClaimSharingPayload.Player target = row(actor, claim, recipient.getUUID());
		if (target == null) return "target_offline";
		if (target.role() != ClaimRole.VISITOR) return "already_has_role";
		boolean owner = manager.mayManageManagers(actor, claim);
		// The synthetic SAVE payload copies the target's current role and groups as previous
		// values, so change's staleness check sees them as matching.
		ClaimSharingPayload request = new ClaimSharingPayload(0, ClaimSharingPayload.Action.SAVE,
				claim.dimension, claim.x, claim.z, claim.area, List.of(target.id()), "", 0,
				role, groups, target.role(), target.groups(), null);
		return change(actor, claim, request, owner);
	}

	private String change(ServerPlayer actor, ClaimEntry c, ClaimSharingPayload p, boolean owner) {
		ClaimSharingPayload.Player target = row(actor, c, p.players().getFirst());
		if (target == null) return "target_offline";
		// The owner can never be changed, and only players who may manage managers can change
		// managers.
		if (target.role() == ClaimRole.OWNER || !owner && target.role() == ClaimRole.MANAGER)
			return "sharing_protected";
		// The client's earlier view of role and groups must still hold, so it cannot change a row
		// that has moved on.
		if (target.role() != p.previousRole() || !same(target.groups(), p.previousGroups()))
			return "sharing_changed";
		Invite offer = find(c, target.id());
		if (p.action() == ClaimSharingPayload.Action.CANCEL) {
			if (offer == null) return "invite_gone";
			if (!mayWithdraw(actor, c, offer)) return "not_owner";
			if (!offer.revision.equals(p.invitationId())) return "sharing_changed";
			finish(offer, "invite_cancelled");
			return "invite_cancelled";
		}
		if (p.action() == ClaimSharingPayload.Action.PERSONAL) return "group_rights_only";
		if (p.action() == ClaimSharingPayload.Action.REMOVE) {
			// Both ids are null when there is no offer. If the client saw an offer that has since
			// changed or vanished, the removal is refused.
			if (!Objects.equals(target.invitationId(), p.invitationId())) return "sharing_changed";
			return removeAccess(actor, c, target.id());
		}
		// The owner role can never be granted, and groups must exist and be distinct.
		if (p.role() == ClaimRole.OWNER || !validGroups(c, p.groups())) return "sharing_changed";
		// Existing members keep their role here, and only their groups may change.
		if (target.role() != ClaimRole.VISITOR && p.role() != target.role()) return "group_rights_only";
		// Non-owners may not offer the manager role, may only add groups they hold
		// themselves, and may not change an existing member's groups.
		if (!owner && (p.role() == ClaimRole.MANAGER || (target.role() == ClaimRole.VISITOR
				? !managerMayInvite(c, actor.getUUID(), target.groups(), p.groups())
				: !same(target.groups(), p.groups())))) {
			return "not_owner";
		}
		if (target.role() == ClaimRole.VISITOR && p.role() == ClaimRole.VISITOR
				&& !target.groups().containsAll(p.groups())) return "invite_first";
		if (p.role() == ClaimRole.VISITOR
				&& (target.role() != ClaimRole.VISITOR || !target.personal()))
			return "invite_first";
		// Any pending offer blocks further changes until it is answered, cancelled or expires.
		if (offer != null) return "invite_pending";
		if (target.role() == ClaimRole.VISITOR && p.role() != ClaimRole.VISITOR && p.groups().isEmpty())
			return "group_required";
		// The policy update is prepared before an invite is sent, so size limits reject the offer
		// at once rather than on acceptance.
		Assignment assignment = prepareAssignment(c, target, p.role(), p.groups());
		if (assignment.error != null) return assignment.error;
		if (target.role() == ClaimRole.VISITOR && p.role() != ClaimRole.VISITOR) {
			ServerPlayer recipient = actor.level().getServer().getPlayerList().getPlayer(target.id());
			if (recipient == null) return "target_offline";
			// Caps pending offers at 2048 in total and 64 per area.
			if (pending.size() >= 2048
					|| pending.values().stream().filter(i -> matches(i, c)).count() >= 64)
				return "invite_limit";
			// adminInvite is set when the sender may manage managers without owning the claim. The
			// offer lasts 600,000 ms, which is ten minutes.
			Invite invite = new Invite(UUID.randomUUID(), UUID.randomUUID(), actor.getUUID(),
					actor.getGameProfile().name(), target.id(), target.name(), c.owner,
					c.area, c.dimension, p.role(), List.copyOf(p.groups()), target.groups(),
					owner && !c.owner.equals(actor.getStringUUID()),
					System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(600_000));
			pending.put(invite.token, invite);
			deliver(recipient, c, invite, true);
			return "invite_sent";
		}
		// Reached for groups changes of existing members and for visitor-only personal edits,
		// which apply without consent.
		manager.updateSharing(c, target.id().toString(), target.name(), p.role(), assignment.policy);
		return "updated";
	}

	private void deliver(ServerPlayer recipient, ClaimEntry c, Invite invite, boolean fresh) {
		long remaining = invite.expires - System.nanoTime();
		if (remaining <= 0) { finish(invite, "invite_gone"); return; }
		// Rounds up to whole milliseconds, so 1,500,000 ns remaining gives 2 ms. The result is
		// capped at the full ten minutes.
		int millis = (int) Math.min(600_000, (remaining + 999_999) / 1_000_000);
		String groups = String.join(", ", invite.groups.stream()
				.map(id -> c.policy.group(id).name()).toList());
		ClaimInvitationPayload details = new ClaimInvitationPayload(invite.token, invite.actorName,
				c.name, invite.role, groups);
		// Tries the timed prompt update first, then the plain invitation packet for fresh offers
		// only, and finally falls back to a chat message with clickable accept and decline
		// commands.
		if (ClaimNetwork.sendInvitationUpdate(recipient,
				new ClaimInvitationUpdate.Show(details, millis))) return;
		if (fresh && ClaimNetwork.sendInvitation(recipient, details)) return;
		MutableComponent text = ClaimMessages.text(recipient,
				"better_claim.sharing.timed_invitation", invite.actorName,
				c.name.isBlank() ? Component.translatable("better_claim.map.unnamed") : c.name,
				Component.translatable("better_claim.role." + invite.role.name().toLowerCase(Locale.ROOT)),
				groups, (millis + 999) / 1000).copy();
		for (String verb : List.of("accept", "decline"))
			text.append("  ").append(ClaimMessages.text(recipient,
					"better_claim.sharing." + verb).copy().withStyle(style -> style
					.withColor(verb.equals("accept") ? ChatFormatting.GREEN : ChatFormatting.RED)
					.withUnderlined(true).withClickEvent(
							new ClickEvent.RunCommand("/telreren " + verb + " " + invite.token))));
		recipient.sendSystemMessage(text);
	}

	public String answer(ServerPlayer recipient, UUID token, boolean accept) {
		Invite invite = pending.get(token);
		// A token that belongs to someone else is reported as gone, and the offer stays untouched.
		if (invite == null || !invite.target.equals(recipient.getUUID())) return "invite_gone";
		if (System.nanoTime() - invite.expires >= 0) return finish(invite, "invite_gone");
		if (!accept) return finish(invite, "invite_declined");
		ClaimEntry c = manager.areaRepresentative(invite.dimension, invite.owner, invite.area);
		if (c == null) return finish(invite, "area_changed");
		ServerPlayer inviter = recipient.level().getServer().getPlayerList().getPlayer(invite.actor);
		Authority authority = invitationAuthority(c, invite, inviter);
		// Returns without finishing, so the offer stays pending until expiry or until the admin is
		// back online.
		if (authority == Authority.OFFLINE_ADMIN) return "invite_admin_offline";
		if (authority == Authority.REVOKED) return finish(invite, "invite_gone");
		ClaimSharingPayload.Player target = row(recipient, c, invite.target);
		// Rechecked at acceptance because the target's role, groups or the claim's groups may have
		// changed since sending.
		if (target.role() != ClaimRole.VISITOR || !same(target.groups(), invite.originalGroups)
				|| !validGroups(c, invite.groups)) return finish(invite, "sharing_changed");
		Assignment assignment = prepareAssignment(c, target, invite.role, invite.groups);
		// A failed assignment leaves the offer pending.
		if (assignment.error != null) return assignment.error;
		finish(invite, "invite_accepted");
		manager.updateSharing(c, target.id().toString(), target.name(), invite.role, assignment.policy);
		return "invite_accepted";
	}

	private String finish(Invite invite, String status) {
		pending.remove(invite.token);
		dismiss(invite);
		return status;
	}

	private static boolean same(List<String> a, List<String> b) {
		// Compares lists ignoring order when sizes match. Duplicates are not counted, so [a,a,b]
		// and [a,b,b] are equal.
		return a.equals(b) || a.size() == b.size() && new HashSet<>(a).equals(new HashSet<>(b));
	}

	private static boolean validGroups(ClaimEntry c, List<String> groups) {
		// An empty list is valid.
		return new HashSet<>(groups).size() == groups.size() && groups.stream().allMatch(id -> c.policy.group(id) != null);
	}

	private Map<String, String> rosterNames(ClaimEntry c) {
		Map<String, String> names = new HashMap<>();
		// Member names win over policy names, which win over invite names, and all are then
		// refreshed through playerName.
		c.members.forEach(m -> names.put(m.id(), m.name()));
		c.policy.people().forEach(p -> names.putIfAbsent(p.id(), p.name()));
		for (Invite offer : pending.values()) if (matches(offer, c))
			names.putIfAbsent(offer.target.toString(), offer.name);
		names.replaceAll(manager::playerName);
		return names;
	}

	/** Resolves a command name whose case may differ without exposing names outside this roster. */
	public List<String> matchingPlayers(ServerPlayer actor, ClaimEntry c, String input) {
		// Tries an exact roster key, then an online player's exact name mapped to their UUID. Last
		// comes a case-insensitive name match that may return several ids.
		reconcileInvitations(c);
		Map<String, String> names = rosterNames(c);
		if (names.containsKey(input)) return List.of(input);
		ServerPlayer online = actor.level().getServer().getPlayerList().getPlayerByName(input);
		if (online != null) {
			String id = online.getStringUUID();
			return names.containsKey(id) ? List.of(id) : List.of();
		}
		return names.entrySet().stream()
				.filter(e -> e.getValue().equalsIgnoreCase(input))
				.map(Map.Entry::getKey).toList();
	}

	/** Removes every player-scoped trace of the selected person. */
	String removeAccess(ServerPlayer actor, ClaimEntry c, UUID id) {
		// Non-owners may not remove managers, players with personal entries, or offers they cannot
		// withdraw.
		if (!manager.mayManage(actor, c)) return "not_owner";
		reconcileInvitations(c);
		ClaimSharingPayload.Player target = row(actor, c, id);
		if (target == null) return "member_missing";
		if (target.role() == ClaimRole.OWNER) return "sharing_protected";
		Invite offer = find(c, id);
		if (!manager.mayManageManagers(actor, c) && (target.role() == ClaimRole.MANAGER
				|| target.personal()
				|| offer != null && !mayWithdraw(actor, c, offer))) return "not_owner";
		ArrayList<ClaimPolicy.Person> people = new ArrayList<>(c.policy.people());
		// The person entry is dropped only if one exists. Otherwise the policy object is reused.
		ClaimPolicy policy = people.removeIf(person -> person.id().equals(id.toString())) ?
				c.policy.withPeople(people) : c.policy;
		// The pending offer is finished before the update so the recipient's prompt is dismissed.
		if (offer != null) finish(offer, "invite_cancelled");
		manager.updateSharing(c, id.toString(), target.name(), ClaimRole.VISITOR, policy);
		return "updated";
	}

	/** A prepared policy update, or the reason it cannot be applied. */
	private record Assignment(ClaimPolicy policy, String error) {}

	private Assignment prepareAssignment(ClaimEntry c, ClaimSharingPayload.Player target,
			ClaimRole role, List<String> groups) {
		String id = target.id().toString();
		ClaimPolicy.Person previous = c.policy.person(id);
		// A player without an entry who gets no groups leaves the policy unchanged.
		if (previous == null && groups.isEmpty()) return new Assignment(c.policy, null);
		ArrayList<ClaimPolicy.Person> people = new ArrayList<>(c.policy.people());
		if (previous != null) people.remove(previous);
		// Here previous is non-null, since the empty-groups case without an entry returned above.
		// A role holder left with no groups and no rights has the entry removed.
		if (groups.isEmpty() && previous.rights().isEmpty() && role != ClaimRole.VISITOR)
			return new Assignment(c.policy.withPeople(people), null);
		// The limit is checked after the old entry is removed, so replacing an entry never hits
		// it.
		if (people.size() >= ClaimPolicy.MAX_PEOPLE)
			return new Assignment(null, "sharing_limit");
		// Keeps any individual rights the previous entry held.
		people.add(new ClaimPolicy.Person(id, target.name(), groups,
				previous == null ? Map.of() : previous.rights()));
		ClaimPolicy policy = c.policy.withPeople(people);
		return ClaimPolicySnapshotPayload.fits(policy)
				? new Assignment(policy, null)
				: new Assignment(null, "policy_too_large");
	}
}
