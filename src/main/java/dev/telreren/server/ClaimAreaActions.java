/*
 * Handles a client's claim-area requests and answers every one through the supplied reply consumer
 * with a ClaimAreaSnapshotPayload. process either lists areas, searched and paged, or finds the
 * claim at the packet's coordinates, checks that it still has the expected area id and that the
 * player may manage it, applies one edit and replies with the refreshed area. processWelcome runs
 * the same lookup and checks for welcome-line edits. Rejections carry only a status string, with a
 * total of zero and an empty list.
 */
package dev.telreren.server;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;

public final class ClaimAreaActions {
    private ClaimAreaActions() {}

    public static void process(ServerPlayer player, ClaimAreaActionPayload packet, Consumer<ClaimAreaSnapshotPayload> reply) {
        var manager = ClaimManager.get(player.level().getServer());
        if (packet.action() == ClaimAreaActionPayload.Action.LIST || packet.action() == ClaimAreaActionPayload.Action.LIST_SERVER) {
            boolean server = packet.action() == ClaimAreaActionPayload.Action.LIST_SERVER;
            if (server && !ClaimManager.isAdmin(player)) {
                reject(packet, "admin_only", reply);
                return;
            }
            // The query is lowercased with Locale.ROOT so that matching does not depend on the
            // server locale. A blank value strips to empty and matches every area.
            String query = packet.value().strip().toLowerCase(Locale.ROOT);
            // Server listings take ownedAreas(player, true). Personal listings keep only
            // non-server claims that the player owns or holds the MANAGER role in, even when
            // manageableAreas yields more.
            Stream<ClaimEntry> stream = server
                ? manager.ownedAreas(player, true)
                : manager.manageableAreas(player).filter(claim ->
                    !claim.isServerClaim() && (claim.owner.equals(player.getStringUUID())
                        || manager.role(player, claim) == ClaimRole.MANAGER));
            // The search matches a substring of the name, owner name or dimension. Sorting by name
            // and then by dimension, owner and area gives a repeatable order, so the same data
            // always splits into the same pages.
            List<ClaimEntry> areas = stream
                .filter(claim -> query.isEmpty()
                    || claim.name.toLowerCase(Locale.ROOT).contains(query)
                    || claim.ownerName.toLowerCase(Locale.ROOT).contains(query)
                    || claim.dimension.toLowerCase(Locale.ROOT).contains(query))
                .sorted(Comparator.comparing((ClaimEntry claim) -> claim.name, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(claim -> claim.dimension).thenComparing(claim -> claim.owner).thenComparing(claim -> claim.area))
                .toList();
            // Clamps the requested page into range. For example, with PAGE_SIZE areas the last
            // page is (PAGE_SIZE - 1) / PAGE_SIZE = 0, with one more area it is 1, and with no
            // areas it is 0. Negative requests become 0.
            int page = Math.clamp(packet.option(), 0, Math.max(0, (areas.size() - 1) / ClaimAreaSnapshotPayload.PAGE_SIZE));
            // The total is the whole filtered count, not the page's. The skip offset is multiplied
            // as a long.
            reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), page, areas.size(), "ok",
                areas.stream().skip((long) page * ClaimAreaSnapshotPayload.PAGE_SIZE).limit(ClaimAreaSnapshotPayload.PAGE_SIZE).map(claim -> view(manager, player, claim)).toList()));
            return;
        }
        // The area id check catches the case where the claim under these coordinates is no longer
        // the one the client was showing.
        ClaimEntry claim = manager.at(packet.dimension(), packet.x(), packet.z());
        if (claim == null || !claim.area.equals(packet.areaId())) {
            reject(packet, "area_changed", reply);
            return;
        }
        if (!manager.mayManage(player, claim)) {
            reject(packet, "not_owner", reply);
            return;
        }
        // Each branch yields a Component, and its translation key becomes the reply status.
        Component result = switch (packet.action()) {
            case GET -> message("ok");
            case RENAME -> manager.setName(player, claim, packet.value());
            case SET_RIGHT -> {
                // option packs two values: option / 16 picks the role (0 = VISITOR, 1 = MEMBER)
                // and option % 16 picks the permission. For example, 18 gives MEMBER with
                // permission index 2. The value must be exactly "true" or "false", because
                // parseBoolean would quietly read anything else as false.
                int group = packet.option() / 16;
                int permissionIndex = packet.option() % 16;
                if (packet.option() < 0 || group > 1 || permissionIndex >= ClaimPermission.LEGACY_COUNT
                    || !(packet.value().equals("true") || packet.value().equals("false"))) {
                    yield message("invalid");
                }
                yield manager.setRight(player, claim, group == 0 ? ClaimRole.VISITOR : ClaimRole.MEMBER,
                    ClaimPermission.values()[permissionIndex], Boolean.parseBoolean(packet.value()));
            }
            // Trusting is refused on this path; the client gets the status "group_required".
            case TRUST_MEMBER, TRUST_MANAGER -> Component.translatable("better_claim.message.group_required");
            case UNTRUST -> manager.untrustByName(player, claim, packet.value());
            // All three actions go through one setter. Each changes one field and passes the
            // claim's current values for the others, and the toggle flips the enabled flag.
            case SET_ENTRY_TITLE, SET_ENTRY_SUBTITLE, TOGGLE_ENTRY_TITLE -> {
                boolean enabled = packet.action() == ClaimAreaActionPayload.Action.TOGGLE_ENTRY_TITLE
                    ? !claim.entryTitleEnabled : claim.entryTitleEnabled;
                String title = packet.action() == ClaimAreaActionPayload.Action.SET_ENTRY_TITLE
                    ? packet.value() : claim.entryTitle;
                String subtitle = packet.action() == ClaimAreaActionPayload.Action.SET_ENTRY_SUBTITLE
                    ? packet.value() : claim.entrySubtitle;
                yield message(manager.setEntryTitle(player, claim, enabled, title, subtitle) ? "updated" : "invalid");
            }
            default -> message("invalid");
        };
        // The status is the translation key without its "better_claim.message." prefix. Any
        // component that is not translatable maps to "invalid".
        String status = result.getContents() instanceof TranslatableContents text
            ? text.getKey().replace("better_claim.message.", "") : "invalid";
        // Both successful and rejected edits return the refreshed area as a single entry on page
        // 0.
        reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), 0, 1, status, List.of(view(manager, player, claim))));
    }

    public static void processWelcome(ServerPlayer player, ClaimWelcomeActionPayload packet, Consumer<ClaimAreaSnapshotPayload> reply) {
        var manager = ClaimManager.get(player.level().getServer());
        ClaimEntry claim = manager.at(packet.dimension(), packet.x(), packet.z());
        String status;
        // Applies the same checks, in the same order, as process: first that the area is
        // unchanged, then that the player may manage it.
        if (claim == null || !claim.area.equals(packet.areaId())) status = "area_changed";
        else if (!manager.mayManage(player, claim)) status = "not_owner";
        else {
            status = manager.setWelcomeLine(player, claim, packet.subtitle(), packet.text(), packet.style())
                ? "updated" : "invalid";
            reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), 0, 1, status, List.of(view(manager, player, claim))));
            return;
        }
        // Both rejection cases come here and reply with no area data.
        reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), 0, 0, status, List.of()));
    }

    /**
     * Computes the management flags and the shown role for the requesting player, so the same
     * claim can look different to different players.
     */
    private static ClaimAreaSnapshotPayload.Area view(ClaimManager manager, ServerPlayer actor, ClaimEntry claim) {
        return new ClaimAreaSnapshotPayload.Area(claim.dimension, claim.area, manager.areaSize(claim),
            manager.mayManage(actor, claim), manager.mayManageManagers(actor, claim),
            ClaimSnapshotPayload.ShownClaim.from(claim, manager.role(actor, claim)), claim.welcomeStyle);
    }

    private static Component message(String key) { return Component.translatable("better_claim.message." + key); }
    /**
     * Echoes the request id so that the client can match the rejection to its request.
     */
    private static void reject(ClaimAreaActionPayload packet, String status, Consumer<ClaimAreaSnapshotPayload> reply) {
        reply.accept(new ClaimAreaSnapshotPayload(packet.requestId(), 0, 0, status, List.of()));
    }
}
