/*
 * Shows a claim area's sharing editor: a paged player list on the left (online or roster mode,
 * with a text filter) and, on the right, the role, group choices and save, invite, cancel or
 * remove actions for the selected player. Each change is sent with a fresh request id, and the
 * screen counts as busy until `apply` or `created` receives a reply carrying that id, or until
 * `tick` gives up after 160 ticks. `apply` handles three kinds of sharing snapshot: the
 * manager-group lookup, the reply to a pending change, and list refreshes. `renderScaled`
 * recomputes every button's visibility, enabled state and label from this state on each call.
 * Non-owners poll their own entry to learn which groups they may grant.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimRole;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class ClaimSharingScreen extends ScaledClaimScreen {
    private final Screen parent;
    private final ClaimAreaSnapshotPayload.Area area;
    private final ClaimPlayerList list;
    /**
     * The player currently being edited, as last reported by the server; edits live in `role` and
     * `draft` until saved.
     */
    private ClaimSharingPayload.Player selected;
    private List<ClaimSharingPayload.Group> groups = List.of();
    /**
     * Group ids the user has ticked for the selected player; insertion order is kept and
     * duplicates cannot occur.
     */
    private final Set<String> draft = new LinkedHashSet<>();
    private ClaimRole role = ClaimRole.MEMBER;
    private boolean owner;
    private boolean roster;
    /**
     * Set by the first click on remove; the next remove click sends REMOVE, and selecting or any
     * reply clears it.
     */
    private boolean confirm;
    private boolean authorized = true;
    private int groupPage;
    /**
     * Request ids of the outstanding sharing change and group creation; zero means none, and
     * either being nonzero makes `busy()` true.
     */
    private int pendingId;
    private int createId;
    private int ticks;
    private ClaimSharingPayload.Action pendingAction;
    private Component status = Component.empty();
    private final Map<ClaimRole, Button> roles = new EnumMap<>(ClaimRole.class);
    private Button previous;
    private Button next;
    private Button save;
    private Button remove;
    private Button cancel;
    private Button create;
    private Button left;
    private Button right;
    private Button manage;
    private EditBox filter;
    private EditBox groupName;
    private final Button[] choices = new Button[4];
    /**
     * Group id shown on each choice button at the last render, so a click toggles exactly what the
     * user saw.
     */
    private final String[] displayedGroupIds = new String[choices.length];
    private String suggestedGroup = "";
    /**
     * Groups a non-owner may grant, taken from the server's view of their own entry;
     * `managerLookup` holds that request's id.
     */
    private Set<String> managerGroups = Set.of();
    private int managerLookup;
    private int managerTicks;

    /**
     * Because `&&` binds tighter than `||`, an owner may pick any group, while a non-owner may
     * only add a group they hold to a visitor who lacks it.
     */
    private boolean selectableGroup(String id) {
        return owner || selected != null && selected.role() == ClaimRole.VISITOR
                && !selected.groups().contains(id) && managerGroups.contains(id);
    }

    // Non-owners look up their own entry to learn which groups they may hand out.
    private void refreshManagerGroups() {
        // Owners need no lookup, and there is nothing to ask without a player and a connection.
        if (owner || !authorized || minecraft.player == null || minecraft.getConnection() == null) return;
        // An unanswered lookup keeps its id, so a late reply to an earlier send still matches in
        // `apply`.
        if (managerLookup == 0) managerLookup = ClaimClientState.nextRequestId();
        // Only the reply's groups for the local player are read, so the role and group arguments
        // are placeholders of VISITOR and empty lists.
        ClaimPlayerList.send(list.packet(
            managerLookup, ClaimSharingPayload.Action.ONLINE, List.of(minecraft.player.getUUID()),
            ClaimRole.VISITOR, List.of(), ClaimRole.VISITOR, List.of(), null));
    }

    ClaimSharingScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, ClaimSharingPayload.Player player,
            ClaimSharingPayload.Snapshot initial) {
        super(ClaimPlayerList.tr("title"), 800, 560);
        this.parent = parent;
        this.area = area;
        owner = area.owner();
        // A click on the row that is already selected is ignored, which keeps unsaved draft edits.
        list = new ClaimPlayerList(area, 6, row -> { if (!row.equals(selected)) select(row); });
        if (initial != null) groups = initial.groups();
        if (player != null) select(player);
    }

    void suggestGroup(String id) {
        suggestedGroup = id;
    }

    /**
     * Ignored while a request is in flight, so a reply never lands on a different selection. For a
     * pending invite the offered role and groups are shown, not the current ones.
     */
    private void select(ClaimSharingPayload.Player player) {
        if (busy()) return;
        boolean newRecipient = selected == null || !selected.id().equals(player.id());
        selected = player;
        list.selected = player.id();
        role = player.pending() ? player.offeredRole() : player.role();
        // Visitors have no role button, so the editor defaults to MEMBER; this is what turns a
        // visitor selection into an invite.
        if (role == ClaimRole.VISITOR) role = ClaimRole.MEMBER;
        draft.clear();
        draft.addAll(player.pending() ? player.offeredGroups() : player.groups());
        // A suggested group is pre-ticked once per newly chosen, non-pending recipient, and only
        // for owners when that group exists; reselecting the same player id does not add it again.
        if (newRecipient && !player.pending() && owner && groups.stream()
                .anyMatch(group -> group.id().equals(suggestedGroup))) {
            draft.add(suggestedGroup);
        }
        groupPage = 0;
        confirm = false;
        status = Component.empty();
    }

    private boolean availableGroup(String id) {
        return groups.stream().anyMatch(group -> group.id().equals(id));
    }

    private void updateGroups(List<ClaimSharingPayload.Group> available) {
        groups = available;
        // `removeIf` returns true only when a draft id disappeared from the group list, so the
        // notice appears only then.
        if (draft.removeIf(id -> !availableGroup(id))) {
            status = ClaimPlayerList.tr("draft_groups_removed");
        }
    }

    private void refreshSelected(ClaimSharingPayload.Player current) {
        if (current.equals(selected)) return;
        // Keeps the user's role and draft when the only change is that groups deleted on the
        // server dropped out of the player's list. Example: selected groups [a, b], b deleted,
        // current groups [a]; filtering [a, b] by available groups gives [a], which matches. Any
        // other difference triggers a full reselect.
        if (owner && selected != null && current.id().equals(selected.id()) && !current.pending()
            && !selected.pending() && current.role() == selected.role()
            && !current.groups().equals(selected.groups())
            && selected.groups().stream().filter(this::availableGroup).toList().equals(current.groups())) {
            selected = current;
            if (role == ClaimRole.VISITOR && !current.personal()) {
                role = ClaimRole.MEMBER;
            }
            confirm = false;
            status = ClaimPlayerList.tr("draft_groups_removed");
        } else {
            select(current);
            status = ClaimPlayerList.tr("refreshed");
        }
    }

    /**
     * Online status comes from the client's listed online players, not from the server snapshot.
     */
    private boolean isListedOnline(UUID id) {
        ClientPacketListener connection = minecraft.getConnection();
        return connection != null && connection.getListedOnlinePlayers().stream()
            .anyMatch(p -> p.getProfile().id().equals(id));
    }

    private void clearSelection() {
        selected = null;
        list.selected = null;
        draft.clear();
        confirm = false;
    }

    private boolean busy() {
        return pendingId != 0 || createId != 0;
    }

    /**
     * X of the right-hand card. Example: canvas width 800 gives (736 * 2) / 5 = 294, plus 38 =
     * 332; `lw` = 268 and `w` = 418.
     */
    private int split() { return (canvasWidth() - 64) * 2 / 5 + 38; }

    private Button button(Component label, int x, int y, int width, Runnable action) {
        return addRenderableWidget(ClaimUi.mapButton(label, b -> action.run(), x, y, width, 26, () -> false));
    }

    @Override
    protected void init() {
        int x = split(); int w = canvasWidth() - x - 50; int lw = x - 64;
        button(Component.translatable("better_claim.settings.back"), canvasWidth() - 122, 29, 84, this::onClose);
        addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.tr("online"), b -> mode(false), 38, 95, lw / 2 - 3, 27, () -> !roster));
        addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.tr("roster"), b -> mode(true), 41 + lw / 2, 95, lw - lw / 2 - 3, 27, () -> roster));
        // `init` runs again when the screen is rebuilt, so the filter and group-name text carry
        // over from the old widgets; only the first build seeds the filter from the parent
        // settings screen.
        boolean initial = filter == null;
        String query = initial ? "" : filter.getValue();
        if (initial && parent instanceof ClaimSettingsScreen overview) {
            query = overview.playerFilter();
        }
        filter = addRenderableWidget(new EditBox(font, 38, 132, lw, 24, ClaimPlayerList.tr("filter")));
        filter.setHint(ClaimPlayerList.tr("filter"));
        filter.setMaxLength(64);
        filter.setValue(query);
        // The responder is attached after `setValue`, so the restored text does not clear the
        // selection; the first build applies a non-empty seeded query explicitly below.
        filter.setResponder(value -> { clearSelection(); list.filter(value); });
        if (initial && !query.isEmpty()) {
            list.filter(query);
        }
        list.init(widget -> addRenderableWidget(widget), 38, 174, lw, 39);
        previous = button(Component.literal("‹"), 38, 416, 34, () -> movePage(-1));
        next = button(Component.literal("›"), x - 60, 416, 34, () -> movePage(1));
        manage = button(ClaimPlayerList.tr("edit_groups"), 38, 462, lw, () ->
            minecraft.gui.setScreen(new ClaimPolicyScreen(this, area, ClaimPolicyScreen.Tab.GROUPS)));
        // Only MEMBER and MANAGER get buttons; the EnumMap iterates in enum order, which
        // `renderScaled` uses for the left-to-right layout.
        for (ClaimRole option : List.of(ClaimRole.MEMBER, ClaimRole.MANAGER)) {
            roles.put(option, addRenderableWidget(ClaimUi.mapButton(ClaimPlayerList.role(option),
                b -> role = option, x + 12, 155, w, 26, () -> role == option)));
        }
        for (int i = 0; i < choices.length; i++) {
            int slot = i;
            choices[i] = button(Component.empty(), x + 12, 211 + i * 28, w, () -> {
                String id = displayedGroupIds[slot];
                // Availability and selectability are checked again because groups may have changed
                // since the last render.
                if (id == null || !availableGroup(id) || !selectableGroup(id)) {
                    return;
                }
                // `remove` returns false when the id was absent, so a click toggles the tick
                // either way.
                if (!draft.remove(id)) {
                    draft.add(id);
                }
            });
        }
        // The page may go out of range here; `renderScaled` clamps it before use.
        left = button(Component.literal("‹"), x + 12, 325, 34, () -> groupPage--);
        right = button(Component.literal("›"), x + w - 22, 325, 34, () -> groupPage++);
        String name = groupName == null ? "" : groupName.getValue();
        groupName = addRenderableWidget(new EditBox(font, x + 12, 359, w - 133, 24, ClaimPlayerList.tr("group_name")));
        groupName.setHint(ClaimPlayerList.tr("group_name"));
        groupName.setMaxLength(24);
        groupName.setValue(name);
        create = button(ClaimPlayerList.tr("create"), x + w - 114, 358, 126, this::create);
        save = button(Component.empty(), x + 12, 392, w, () -> mutate(ClaimSharingPayload.Action.SAVE));
        cancel = button(ClaimPlayerList.tr("cancel"), x + 12, 433, w, () -> mutate(ClaimSharingPayload.Action.CANCEL));
        remove = button(ClaimPlayerList.tr("remove"), x + 12, 433, w, () -> {
            if (confirm) mutate(ClaimSharingPayload.Action.REMOVE);
            else { confirm = true; status = ClaimPlayerList.tr("remove_hint"); }
        });
    }

    private void movePage(int by) { if (!busy()) { clearSelection(); list.move(by); } }
    private void mode(boolean value) { if (!busy() && roster != value) { clearSelection(); roster = value; list.roster(value); } }

    private void mutate(ClaimSharingPayload.Action action) {
        if (busy() || selected == null || !authorized) return;
        // An invite for a visitor needs at least one ticked group; without one the click does
        // nothing.
        if (action == ClaimSharingPayload.Action.SAVE && selected.role() == ClaimRole.VISITOR
                && role != ClaimRole.VISITOR && draft.isEmpty()) return;
        pendingAction = action;
        pendingId = ClaimClientState.nextRequestId(); ticks = 0;
        status = Component.translatable("better_claim.map.saving");
        // Sends the edited role and draft together with the selected entry's role, groups and
        // invitation id as last received.
        ClaimPlayerList.send(list.packet(pendingId, action, List.of(selected.id()), role, List.copyOf(draft), selected.role(), selected.groups(), selected.invitationId()));
    }

    private void create() {
        // Only owners create groups, and a blank name is rejected before any request id is taken.
        if (busy() || !owner || groupName.getValue().isBlank()) return;
        createId = ClaimClientState.nextRequestId(); ticks = 0;
        status = Component.translatable("better_claim.map.saving");
        if (minecraft.getConnection() != null) ClaimNetwork.sendToServer(new ClaimPolicyActionPayload(createId,
            ClaimPolicyActionPayload.Action.CREATE_GROUP, area.dimension(), area.claim().x(), area.claim().z(),
            area.id(), "", "", groupName.getValue().trim()));
    }

    void created(ClaimPolicySnapshotPayload s) {
        // Replies for other requests, or arriving after the timeout cleared `createId`, are
        // ignored.
        if (createId == 0 || s.requestId() != createId) return;
        createId = 0; owner = s.owner(); authorized = s.editable();
        status = Component.translatable("better_claim.message." + s.status());
        // "pvp_pending" is shown as a plain update; in both cases the new group is found by its
        // case-insensitive trimmed name, ticked, and its page shown. Example: group index 5 with 4
        // choices per page gives page 1.
        if (s.status().equals("updated") || s.status().equals("pvp_pending")) {
            status = Component.translatable("better_claim.message.updated");
            updateGroups(s.policy().groups().stream()
                .map(group -> new ClaimSharingPayload.Group(group.id(), group.name())).toList());
            Optional<ClaimSharingPayload.Group> group = groups.stream()
                .filter(g -> g.name().equalsIgnoreCase(groupName.getValue().trim())).findFirst();
            group.ifPresent(g -> { draft.add(g.id()); groupPage = groups.indexOf(g) / choices.length; });
            groupName.setValue("");
        }
        list.refresh();
    }

    void apply(ClaimSharingPayload.Snapshot s) {
        // A lookup reply only replaces `managerGroups`, which become the first player's groups
        // when the status is "ok" and empty otherwise.
        if (managerLookup != 0 && s.requestId() == managerLookup) {
            managerLookup = 0;
            managerGroups = s.status().equals("ok") && !s.players().isEmpty()
                ? Set.copyOf(s.players().getFirst().groups()) : Set.of();
            if (!owner && selected != null && !selected.pending()) {
                // A non-owner's draft keeps only groups the player already holds or that the user
                // may grant.
                draft.removeIf(id -> !selected.groups().contains(id) && !managerGroups.contains(id));
            }
            return;
        }
        if (pendingId != 0 && s.requestId() == pendingId) {
            pendingId = 0;
            ClaimSharingPayload.Action action = pendingAction;
            pendingAction = null;
            // Computed before `owner` is overwritten by the reply.
            boolean lostOwnerAccess = owner && !s.owner();
            updateGroups(s.groups()); owner = s.owner(); confirm = false;
            if (s.players().isEmpty()) clearSelection();
            else if (action != ClaimSharingPayload.Action.SAVE || lostOwnerAccess
                    || s.status().equals("updated") || s.status().equals("invite_sent")) {
                select(s.players().getFirst());
            } else {
                refreshSelected(s.players().getFirst());
            }
            // Replaces any status that `select` or `refreshSelected` just set.
            status = Component.translatable("better_claim.message." + s.status()); list.refresh(); return;
        }
        // Handling continues only when `list.apply` returns true.
        if (!list.apply(s)) return;
        boolean lostOwnerAccess = owner && !s.owner();
        // Any status other than "ok" locks editing and drops the selection.
        authorized = s.status().equals("ok"); owner = s.owner(); updateGroups(s.groups());
        if (!authorized) clearSelection();
        else if (selected != null && !busy()) {
            Optional<ClaimSharingPayload.Player> current = s.players().stream()
                .filter(p -> p.id().equals(selected.id())).findFirst();
            if (current.isEmpty()) { clearSelection(); status = ClaimPlayerList.tr("refreshed"); }
            else if (lostOwnerAccess) {
                select(current.get());
                status = ClaimPlayerList.tr("refreshed");
            } else refreshSelected(current.get());
        }
    }

    @Override
    public void tick() {
        list.tick();
        // The post-decrement triggers on the first tick, then every 60 ticks, since the counter
        // counts down from 59 through 0.
        if (!owner && managerTicks-- <= 0) {
            refreshManagerGroups();
            managerTicks = 59;
        }
        // After 160 ticks both ids are cleared, so a late reply no longer matches and the controls
        // unlock.
        if (busy() && ++ticks >= 160) {
            createId = 0; pendingId = 0;
            status = Component.translatable("better_claim.message.timeout");
            list.refresh();
        }
    }

    @Override public void onClose() { minecraft.gui.setScreen(parent); }

    @Override
    protected void renderScaled(GuiGraphicsExtractor g, int mx, int my, float tick) {
        int x = split(); int lw = x - 64; int w = canvasWidth() - x - 50;
        g.fill(0, 0, canvasWidth(), canvasHeight(), -15853790);
        ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
        ClaimUi.header(g, font, title, area.claim().name().isBlank()
            ? Component.translatable("better_claim.map.unnamed") : Component.literal(area.claim().name()), 27, 34, canvasWidth() - 138);
        ClaimUi.card(g, 26, 76, lw + 24, canvasHeight() - 128);
        ClaimUi.card(g, x, 76, w + 24, canvasHeight() - 128);
        g.centeredText(font, Component.translatable("better_claim.areas.page", list.page + 1, list.last() + 1), 38 + lw / 2, 424, ClaimUi.MUTED);
        if (!list.notice.getString().isEmpty()) wrapped(g, list.notice, 40, 179, lw - 4, 4);
        filter.active = !busy(); previous.active = !busy() && list.page > 0; next.active = !busy() && list.page < list.last();
        manage.active = owner && authorized && !busy();
        boolean has = selected != null && authorized; boolean pending = has && selected.pending();
        // Non-owners cannot edit managers, owner entries are never editable, and pending invites
        // are only shown or cancelled.
        boolean editable = has && !pending && !busy() && selected.role() != ClaimRole.OWNER
            && (owner || selected.role() != ClaimRole.MANAGER);
        // Because `select` never leaves `role` at VISITOR, this holds for any selected visitor.
        boolean invite = has && selected.role() == ClaimRole.VISITOR && role != ClaimRole.VISITOR;
        g.text(font, has ? Component.literal(selected.name()) : ClaimPlayerList.tr("select"), x + 12, 94, ClaimUi.GOLD, true);
        if (has) {
            boolean online = isListedOnline(selected.id());
            wrapped(g, ClaimPlayerList.tr("summary", ClaimPlayerList.tr(online ? "online_status" : "offline"),
                ClaimPlayerList.role(selected.role()), ClaimPlayerList.groups(groups, selected.groups())), x + 12, 112, w, 2);
        }
        else wrapped(g, ClaimPlayerList.tr("select_hint"), x + 12, 121, w, 4);
        int columns = roles.size(); int position = 0;
        if (pending || invite) g.text(font, ClaimPlayerList.tr(pending ? "offered_role" : "role_help"), x + 12, 139, ClaimUi.MUTED);
        for (Map.Entry<ClaimRole, Button> entry : roles.entrySet()) {
            ClaimRole option = entry.getKey(); Button b = entry.getValue();
            b.visible = has && (pending || invite);
            b.active = editable && invite && (option != ClaimRole.MANAGER || owner);
            // Splits `w` among visible role buttons with a 3-pixel gap. Example: w = 418 with two
            // buttons gives widths 209 - 0 - 3 = 206 and 418 - 209 - 3 = 206.
            if (b.visible) { int start = w * position / columns; b.setX(x + 12 + start); position++; b.setWidth(w * position / columns - start - 3); }
        }
        if (has) g.text(font, ClaimPlayerList.tr(pending ? "offered_groups" : "groups"), x + 12, 193, ClaimUi.GOLD);
        // Index of the last group page. Example: 9 groups with 4 per page gives (9 - 1) / 4 = 2,
        // so pages 0 through 2.
        int last = Math.max(0, (groups.size() - 1) / choices.length); groupPage = Math.clamp(groupPage, 0, last);
        for (int i = 0; i < choices.length; i++) {
            int index = groupPage * choices.length + i; Button b = choices[i];
            b.visible = has && index < groups.size();
            // `groups.get` runs only when the button is visible, because `&&` short-circuits and
            // the index is in range.
            b.active = b.visible && editable && selectableGroup(groups.get(index).id());
            displayedGroupIds[i] = b.visible ? groups.get(index).id() : null;
            if (b.visible) {
                ClaimSharingPayload.Group group = groups.get(index);
                b.setMessage(Component.literal((draft.contains(group.id()) ? "[x]  " : "[ ]  ") + group.name()));
            }
        }
        if (has && groups.isEmpty()) wrapped(g, ClaimPlayerList.tr("empty_groups"), x + 12, 219, w, 3);
        left.visible = right.visible = has && last > 0; left.active = groupPage > 0; right.active = groupPage < last;
        if (left.visible) g.centeredText(font, Component.translatable("better_claim.areas.page", groupPage + 1, last + 1), x + 12 + w / 2, 333, ClaimUi.MUTED);
        groupName.visible = create.visible = has && owner && !pending;
        groupName.active = editable; create.active = editable && !groupName.getValue().isBlank();
        // Saving needs a real change: a different role, or a draft that differs from the current
        // groups as a set, so order does not matter. Invites also need a ticked group.
        save.visible = has; save.active = editable && (!invite || !draft.isEmpty()) && (role != selected.role() || !draft.equals(new HashSet<>(selected.groups())));
        save.setMessage(ClaimPlayerList.tr(pending ? "pending" : invite ? "invite" : "save"));
        // Visitors can be removed only when their entry is personal, and pending invites use
        // cancel instead.
        remove.visible = has && !pending && (selected.role() != ClaimRole.VISITOR || selected.personal());
        // Only owners may remove personal entries.
        remove.active = editable && (owner || !selected.personal());
        remove.setMessage(ClaimPlayerList.tr(confirm ? "confirm_remove" : "remove"));
        cancel.visible = pending && selected.canCancel(); cancel.active = cancel.visible && !busy();
        wrapped(g, status, 27, canvasHeight() - 32, canvasWidth() - 54, 2);
        renderChildren(g, mx, my, tick);
    }

    private void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int lines) {
        // Draws at most `lines` wrapped lines; `lines-- == 0` stops once that many are drawn, so 2
        // allows exactly two.
        for (FormattedCharSequence line : font.split(text, width)) { if (lines-- == 0) break; g.text(font, line, x, y, ClaimUi.MUTED, true); y += font.lineHeight + 2; }
    }
}
