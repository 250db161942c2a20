/*
 * Keeps a fixed set of row buttons in step with one page of players for a claim area, either the
 * locally listed online players or the server's roster. Changes to the filter, the mode or the
 * page go through invalidate, which drops the shown data and lets tick call refresh shortly after.
 * refresh sends a request tagged with a fresh request id, and apply accepts only the snapshot
 * carrying that id. tick also resends an unanswered request and polls again once an answer has
 * been held for a while, and show rebuilds every row's label and tooltip from the held snapshot.
 */
package dev.telreren.client;

import com.mojang.authlib.GameProfile;

import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimSharingPayload;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

final class ClaimPlayerList {
    final ClaimAreaSnapshotPayload.Area area;
    final Button[] rows;
    private final Consumer<ClaimSharingPayload.Player> select;
    /**
     * Id of the one answer apply will accept; 0 means none is awaited, so answers to earlier
     * requests are dropped.
     */
    private int request;
    /**
     * Ticks since the last send, answer or invalidate; tick uses it for the delayed refresh,
     * periodic polling and resending.
     */
    private int ticks;
    /**
     * The unanswered request, kept so tick can resend the identical payload with the same id; null
     * when nothing is pending.
     */
    private ClaimSharingPayload inFlight;
    /**
     * Trimmed, lowercased filter text; it is matched locally against online player names and is
     * also sent in every packet.
     */
    private String query = "";
    /**
     * True to page through the server's roster, false to list the locally known online players.
     */
    private boolean roster;
    UUID selected;
    int page;
    /**
     * Count of matching players: counted locally in online mode, taken from the server's snapshot
     * in roster mode.
     */
    int total;
    /**
     * Last accepted snapshot; while it is null, show hides every row.
     */
    ClaimSharingPayload.Snapshot data;
    Component notice = Component.empty();

    /**
     * size fixes how many rows a page holds; the buttons themselves are only created in init.
     */
    ClaimPlayerList(ClaimAreaSnapshotPayload.Area area, int size,
            Consumer<ClaimSharingPayload.Player> select) {
        this.area = area;
        this.select = select;
        rows = new Button[size];
    }

    static Component tr(String key, Object... args) {
        return Component.translatable("better_claim.sharing." + key, args);
    }

    static Component role(ClaimRole role) {
        return Component.translatable("better_claim.role."
                + role.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Group names come out in the order of all, not of ids; ids matching no group are dropped, and
     * an empty result becomes the translated no-groups text.
     */
    static String groups(List<ClaimSharingPayload.Group> all,
            List<String> ids) {
        List<String> names = all.stream()
                .filter(g -> ids.contains(g.id()))
                .map(ClaimSharingPayload.Group::name)
                .toList();
        return names.isEmpty() ? tr("no_groups").getString()
                : String.join(", ", names);
    }

    /**
     * Must run before rows are shown, because show skips null buttons. Row i sits at y + i * step
     * and is step - 4 tall; both the click handler and the highlight check re-read data, so a row
     * never reaches past the current page.
     */
    void init(Function<Button, Button> add, int x, int y, int width,
            int step) {
        for (int i = 0; i < rows.length; i++) {
            int slot = i;
            rows[i] = add.apply(ClaimUi.mapButton(Component.empty(), b -> {
                if (data != null
                        && slot < data.players().size()) {
                    select.accept(data.players().get(slot));
                }
            }, x, y + i * step, width, step - 4,
                    () -> data != null
                            && slot < data.players().size()
                            && data.players().get(slot)
                                    .id().equals(selected)));
        }
        refresh();
    }

    /**
     * Returns to the first page because the set of matches changes.
     */
    void filter(String value) {
        query = value.trim().toLowerCase(Locale.ROOT);
        page = 0;
        invalidate();
    }

    void roster(boolean value) {
        roster = value;
        page = 0;
        invalidate();
    }

    /**
     * Example: with last() at 3 and page 2, by +5 ends on page 3 and by -5 on page 0. The bound
     * uses the last known total.
     */
    void move(int by) {
        page = Math.clamp(page + by, 0, last());
        invalidate();
    }

    /**
     * Example with 10 rows: total 25 gives 24 / 10 = 2, so pages 0 to 2; total 0 gives -1 / 10,
     * which Java integer division makes 0.
     */
    int last() {
        return Math.max(0, (total - 1) / rows.length);
    }

    private void invalidate() {
        // Clearing data and request together makes apply reject any answer to the earlier query,
        // and show then hides every row until the new answer arrives.
        data = null;
        inFlight = null;
        request = 0;
        // refresh a few ticks later so quick successive changes are batched
        ticks = 55;
        show();
    }

    /**
     * With nothing in flight, refresh runs at 60 ticks: five ticks after invalidate, or every 60
     * ticks after an answer, since apply and refresh reset the count to 0. A resent request keeps
     * its id, so it still matches request.
     */
    void tick() {
        ticks++;
        if (inFlight == null) {
            if (ticks >= 60) {
                refresh();
            }
        } else if (ticks >= 200) {
            // no answer yet, resend the pending request
            ticks = 0;
            send(inFlight);
        }
    }

    /**
     * Skipped without sending when there is no connection.
     */
    static void send(ClaimSharingPayload p) {
        if (Minecraft.getInstance().getConnection() != null) {
            ClaimNetwork.sendToServer(p);
        }
    }

    /**
     * Every request carries the area's dimension, claim x and z and area id, plus the current
     * query and page.
     */
    ClaimSharingPayload packet(int id,
            ClaimSharingPayload.Action action, List<UUID> ids,
            ClaimRole role, List<String> groups,
            ClaimRole old, List<String> oldGroups, UUID invitationId) {
        return new ClaimSharingPayload(id, action, area.dimension(),
                area.claim().x(), area.claim().z(), area.id(), ids,
                query, page, role, groups, old, oldGroups, invitationId);
    }

    void refresh() {
        inFlight = null;
        ticks = 0;
        Minecraft game = Minecraft.getInstance();
        ClientPacketListener connection = game.getConnection();
        List<UUID> ids = List.of();
        // In online mode the client chooses the page: it drops the claim owner (compared as an id
        // string) and the local player, keeps names containing the query, sorts them
        // case-insensitively and sends only the current page's UUIDs. In roster mode ids stay
        // empty and the server picks the page.
        if (!roster) {
            List<GameProfile> profiles = connection == null
                    ? List.of()
                    : connection.getListedOnlinePlayers().stream()
                            .map(PlayerInfo::getProfile)
                            .filter(
                                    p -> !p.id().toString()
                                            .equals(area
                                                    .claim()
                                                    .ownerId())
                                            && (game.player == null
                                                    || !p.id().equals(
                                                            game.player
                                                                    .getUUID())))
                            .filter(p -> p.name().toLowerCase(Locale.ROOT)
                                    .contains(query))
                            .sorted(Comparator.comparing(
                                    GameProfile::name,
                                    String.CASE_INSENSITIVE_ORDER))
                            .toList();
            total = profiles.size();
            // Clamped again because the list may have shrunk; e.g. 10 rows on page 3 with 12
            // players now gives last() 1, so 10 profiles are skipped and 2 ids are sent.
            page = Math.clamp(page, 0, last());
            ids = profiles.stream()
                    .skip((long) page * rows.length)
                    .limit(rows.length).map(GameProfile::id)
                    .toList();
        }
        // A new id is taken even when nothing is sent, so any older answer now fails the check in
        // apply.
        request = ClaimClientState.nextRequestId();
        // Nothing is sent and inFlight stays null, so tick tries again after 60 ticks.
        if (connection == null) {
            data = null;
            notice = tr(roster
                    ? "empty_roster" : "empty_online");
            show();
            return;
        }
        if (!ClientPlayNetworking
                .canSend(ClaimSharingPayload.TYPE)) {
            notice = tr("update_server");
            data = null;
            show();
            return;
        }
        // During a periodic refresh the old rows stay on screen; the loading text appears only
        // when nothing is shown.
        if (data == null) {
            notice = tr("loading");
        }
        // The role and group fields are filled with VISITOR and empty lists for these list
        // requests.
        inFlight = packet(request,
                roster ? ClaimSharingPayload.Action.ROSTER
                        : ClaimSharingPayload.Action.ONLINE,
                ids, ClaimRole.VISITOR, List.of(),
                ClaimRole.VISITOR, List.of(), null);
        send(inFlight);
        show();
    }

    /**
     * Returns false, changing nothing, when no request is pending or the id differs, so the caller
     * can tell whether this list consumed the snapshot.
     */
    boolean apply(ClaimSharingPayload.Snapshot s) {
        if (request == 0 || s.requestId() != request) {
            return false;
        }
        inFlight = null;
        request = 0;
        ticks = 0;
        data = s;
        // Only roster mode takes page and total from the server; online mode keeps its local
        // counts.
        if (roster) {
            page = s.page();
            total = s.total();
        }
        // A status other than "ok" becomes a better_claim.message translation; an ok answer with
        // no players shows the mode's empty text.
        notice = !s.status().equals("ok")
                ? Component.translatable(
                        "better_claim.message." + s.status())
                : s.players().isEmpty()
                        ? tr(roster
                                ? "empty_roster" : "empty_online")
                        : Component.empty();
        show();
        return true;
    }

    private void show() {
        for (int i = 0; i < rows.length; i++) {
            Button b = rows[i];
            if (b == null) {
                continue;
            }
            // Rows past the snapshot's player count are both hidden and disabled.
            b.active = b.visible = data != null
                    && i < data.players().size();
            if (b.visible) {
                ClaimSharingPayload.Player p = data.players().get(i);
                String text = p.name() + " · " + role(p.role())
                        .getString() + " · "
                        + groups(data.groups(), p.groups());
                // A pending invitation replaces the current role and groups with the offered ones.
                if (p.pending()) {
                    text = p.name() + " · "
                            + tr("pending").getString()
                            + " · "
                            + role(p.offeredRole())
                                    .getString()
                            + " · " + groups(
                                    data.groups(),
                                    p.offeredGroups());
                }
                Font font = Minecraft.getInstance().font;
                // Text up to width - 12 is shown whole; longer text is cut to width - 22 plus an
                // ellipsis. For a 200-wide button, up to 188 pixels fit, otherwise 178 pixels and
                // "…".
                b.setMessage(Component.literal(font.width(text) <= b
                        .getWidth() - 12
                                ? text
                                : font.plainSubstrByWidth(text,
                                        b.getWidth() - 22) + "…"));
                // Roster rows always get a tooltip with the full label and the player's UUID;
                // online rows get one only when the label was cut, and otherwise have it cleared.
                b.setTooltip(roster
                        ? Tooltip.create(
                                Component.literal(text
                                        + "\n"
                                        + p.id()))
                        : font.width(text) > b
                                .getWidth() - 12
                                        ? Tooltip.create(
                                                Component
                                                        .literal(text))
                                        : null);
            }
        }
    }
}
