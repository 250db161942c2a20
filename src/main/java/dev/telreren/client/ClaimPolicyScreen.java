/*
 * Edits the rights policy of one claimed area, or the server-wide defaults when no area is given,
 * or, in the read-only server view, lists what the server fixes for areas. init builds every
 * widget once and requests the current policy. Replies arrive through apply, which accepts only
 * the reply whose id matches the last request. Every user action goes through send, which marks
 * the screen as waiting until a reply or a 100-tick timeout. refresh runs on each render and
 * derives all widget visibility, activity and labels from the shared fields tab, subject,
 * category, page, the search text and snapshot.
 */
package dev.telreren.client;

import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimNetwork;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicyActionPayload.Action;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Editor for an area's rules, base rights, groups and people; without an area, the server-wide rules. */
final class ClaimPolicyScreen extends ScaledClaimScreen {
	/**
	 * Declaration order matters: ordinals place the tab buttons left to right, and the
	 * administrator and server views show only the first two tabs.
	 */
	enum Tab { RULES, RIGHTS, GROUPS, PEOPLE }

	/**
	 * Category keys in declaration order; this order sets the order of the category buttons and
	 * which category firstCategory picks.
	 */
	private static final String[] CATEGORIES = Arrays.stream(ClaimAddonSetting.Category.values())
			.map(ClaimAddonSetting.Category::key).toArray(String[]::new);
	/**
	 * Number of list rows shown per page.
	 */
	private static final int ROWS = 8;
	/** Left edge of the list column. */
	private static final int LIST = 236;

	private final Screen parent;
	/**
	 * Null means an administrator is editing the server rules rather than one area's policy.
	 */
	private final ClaimAreaSnapshotPayload.Area area;
	/**
	 * True for the read-only list of settings the server locks; change refuses every edit while it
	 * is set.
	 */
	private final boolean serverView;
	/**
	 * Starts from the client's cached rules and is replaced by each accepted snapshot and by
	 * applyServerRules.
	 */
	private ClaimServerRules serverRules = ClaimClientState.serverRules();
	/**
	 * Null until the first reply arrives; rendering, subjects and values fall back to empty
	 * policies or server defaults meanwhile.
	 */
	private ClaimPolicySnapshotPayload snapshot;
	/**
	 * The last request sent; apply reads its action and value to select a group or member it just
	 * created.
	 */
	private ClaimPolicyActionPayload pendingRequest;
	private Tab tab;
	private String category = "building";
	/**
	 * Current scope: "visitor" or "member" on the rights tab, a group id or person id on the other
	 * tabs, empty on the rules tab or when there is none.
	 */
	private String subject = "";
	private String selectedMember;
	/**
	 * Key whose description is shown below the list; explained is its row slot, kept in 0..ROWS-1
	 * so it can index displayedKeys.
	 */
	private String explainedKey;
	/**
	 * Holds the unsaved group name while the name field is borrowed for player names in the member
	 * view.
	 */
	private String groupDraft = "";
	private Component status = Component.empty();
	/**
	 * Reply ids: requestId matches policy snapshots in apply, lookupId matches the roster reply in
	 * applyFocus, and 0 means no lookup is pending.
	 */
	private int requestId;
	private int lookupId;
	/**
	 * Ticks since the last send; tick clears waiting once this passes 100.
	 */
	private int ticks;
	private int page;
	private int explained;
	private boolean waiting;
	/**
	 * On the groups tab, switches the list from the group's rights to its members.
	 */
	private boolean memberships;
	/**
	 * Set by the first press of remove; a second press sends the removal, and any send, tab change
	 * or subject change disarms it.
	 */
	private boolean confirm;
	private EditBox name;
	private EditBox search;
	private final Button[] tabs = new Button[Tab.values().length];
	private final Button[] categories = new Button[CATEGORIES.length];
	private final Button[] rows = new Button[ROWS];
	/**
	 * Parallel to rows: the key or member id each row shows, null for empty rows.
	 */
	private final String[] displayedKeys = new String[ROWS];
	private Button serverOverview;
	private Button reset;
	private Button add;
	private Button remove;
	private Button membership;
	private Button rename;
	private Button clearOverride;
	private Button scope;
	private Button previous;
	private Button next;

	ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area) {
		this(parent, area, Tab.RULES);
	}

	ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, Tab tab) {
		this(parent, area, tab, false);
	}

	/**
	 * Tab choice: an area's normal view accepts any tab; the administrator and server views keep
	 * RULES and map every other tab to RIGHTS, the only tabs they show. select runs before init,
	 * so its refresh returns early because search is still null.
	 */
	private ClaimPolicyScreen(Screen parent, ClaimAreaSnapshotPayload.Area area, Tab tab, boolean serverView) {
		super(tr(area == null ? "admin_title" : serverView ? "server_title" : "title"), 800, 560);
		this.parent = parent;
		this.area = area;
		this.serverView = serverView;
		select(area != null && !serverView || tab == Tab.RULES ? tab : Tab.RIGHTS);
	}

	private static Component tr(String key, Object... args) {
		return Component.translatable("better_claim.policy." + key, args);
	}

	@Override
	protected void init() {
		// init also runs again after a resize and rebuilds every widget, so the typed search and
		// name text are read from the old fields first.
		String query = search == null ? "" : search.getValue();
		String draft = name == null ? "" : name.getValue();
		// The list column runs from LIST to a 38-unit right margin.
		int width = canvasWidth() - 38 - LIST;
		addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.back"), b -> onClose(),
				canvasWidth() - 122, 29, 84, 24));
		for (Tab value : Tab.values()) {
			tabs[value.ordinal()] = addRenderableWidget(ClaimUi.mapButton(tr(value.name().toLowerCase(Locale.ROOT)),
					b -> select(value), 38 + value.ordinal() * 102, 72, 96, 24, () -> tab == value));
		}
		// Opens a second, read-only copy of this screen for the same area; the rights, groups and
		// people tabs all map to RIGHTS there.
		serverOverview = addRenderableWidget(ClaimUi.button(tr("server_overview"), b -> minecraft.gui.setScreen(
				new ClaimPolicyScreen(this, area, tab == Tab.RULES ? Tab.RULES : Tab.RIGHTS, true)),
				canvasWidth() - 208, 72, 170, 24));
		for (int index = 0; index < CATEGORIES.length; index++) {
			String value = CATEGORIES[index];
			// Picking a category returns to page 0; the button is lit only without a search,
			// because a search lists matches from every category.
			categories[index] = addRenderableWidget(ClaimUi.mapButton(tr("category." + value), b -> {
				category = value;
				page = 0;
				refresh();
			}, 38, 116 + index * 30, 174, 26, () -> value.equals(category) && query().isEmpty()));
		}
		name = addRenderableWidget(field(46, 340, 158, draft, "group_name"));
		// Refreshing on each keystroke keeps the create and rename buttons enabled only while the
		// name is not blank.
		name.setResponder(value -> refresh());
		add = button(38, 362, 174, this::add);
		membership = button(38, 390, 174, this::membership);
		rename = button(38, 418, 84, () -> {
			if (!waiting && !name.getValue().isBlank()) send(Action.RENAME_GROUP, subject, "", name.getValue().trim());
		});
		remove = button(128, 418, 84, this::remove);
		// Clears the selected group's own value for the explained key so it inherits again; the
		// key must be on the current page.
		clearOverride = button(38, 446, 174, () -> {
			if (!waiting && Arrays.asList(displayedKeys).contains(explainedKey))
				send(Action.GROUP_RIGHT, subject, explainedKey, "inherit");
		});
		// button creates blank labels; these two never change, while refresh relabels add,
		// membership and remove every frame.
		clearOverride.setMessage(tr("clear_override"));
		rename.setMessage(tr("rename"));
		reset = addRenderableWidget(ClaimUi.button(tr("reset"),
				b -> minecraft.gui.setScreen(new ClaimPolicyResetScreen(this, area)), 38, canvasHeight() - 90, 174, 26));
		search = addRenderableWidget(field(LIST + 8, 124, width - 16, query, "search"));
		search.setResponder(value -> {
			page = 0;
			refresh();
		});
		scope = addRenderableWidget(ClaimUi.button(Component.empty(), b -> nextSubject(), LIST, 148, width, 24));
		for (int index = 0; index < ROWS; index++) {
			int slot = index;
			rows[index] = addRenderableWidget(new ClaimUi.ThemedButton(LIST, 178 + index * 28, width, 24,
					Component.empty(), b -> change(slot)) {
				@Override
				protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
					// A row is highlighted when it is the explained row or under the pointer or
					// focus.
					boolean lit = slot == explained || isHoveredOrFocused();
					g.fillGradient(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
							lit ? 0xFF2C3C4E : 0xFF172330, lit ? 0xFF202E3D : 0xFF121C28);
					ClaimUi.border(g, getX(), getY(), getWidth(), getHeight(),
							isFocused() ? ClaimUi.GOLD : lit ? 0xFFCBD3DA : 0xFF384656);
					String key = displayedKeys[slot];
					// In the member view the right-hand marker is a dot for the selected member;
					// otherwise it is the allow/deny value or, for administrators, the server
					// mode.
					Component state = key == null ? Component.empty() : memberView()
							? Component.literal(key.equals(selectedMember) ? "●" : "") : state(key);
					// The label is cut to leave room for the state text plus 30 units of padding.
					g.text(font, font.plainSubstrByWidth(getMessage().getString(), getWidth() - font.width(state) - 30),
							getX() + 10, getY() + 8, active ? ClaimUi.TEXT : ClaimUi.MUTED, true);
					// Green or red show the effective value in an area; administrator modes and
					// member markers are gold instead.
					g.text(font, state, getX() + getWidth() - 10 - font.width(state), getY() + 8,
							area == null || memberView() ? ClaimUi.GOLD : value(key) ? 0xFF88DD88 : 0xFFFF8888, true);
				}
			});
		}
		previous = addRenderableWidget(ClaimUi.button(Component.literal("‹"), b -> {
			page--;
			refresh();
		}, LIST, 404, 30, 22));
		next = addRenderableWidget(ClaimUi.button(Component.literal("›"), b -> {
			page++;
			refresh();
		}, LIST + width - 30, 404, 30, 22));
		// Skipping the load while a request is pending keeps a resize from replacing that
		// request's id and dropping its reply.
		if (!waiting) send(area == null ? Action.ADMIN_GET : Action.GET, "", "", "");
		refresh();
	}

	/**
	 * Drawn without a border because frame paints the backdrop and outline behind it; input is
	 * capped at 32 characters.
	 */
	private EditBox field(int x, int y, int width, String value, String hint) {
		EditBox field = new EditBox(font, x, y, width, 12, tr(hint));
		field.setBordered(false);
		field.setTextColor(ClaimUi.TEXT);
		field.setTextColorUneditable(ClaimUi.MUTED);
		field.setMaxLength(32);
		field.setValue(value);
		field.setHint(tr(hint));
		return field;
	}

	private Button button(int x, int y, int width, Runnable action) {
		return addRenderableWidget(ClaimUi.button(Component.empty(), b -> action.run(), x, y, width, 24));
	}

	/**
	 * Member view is left first so the group-name draft returns to the name field; subject and
	 * category reset to the first available entries of the new tab.
	 */
	private void select(Tab value) {
		if (memberships) members(false);
		tab = value;
		page = 0;
		confirm = false;
		selectedMember = null;
		subject = subjects().isEmpty() ? "" : subjects().getFirst();
		category = firstCategory();
		refresh();
	}

	private boolean memberView() {
		return memberships && tab == Tab.GROUPS;
	}

	// The name field holds a player name while members are shown; the group-name draft waits meanwhile.
	private void members(boolean show) {
		String current = name.getValue();
		// Showing members saves the current text as the draft and empties the field; hiding puts
		// the draft back and leaves the draft unchanged.
		name.setValue(show ? "" : groupDraft);
		if (show) groupDraft = current;
		memberships = show;
		selectedMember = null;
		confirm = false;
		page = 0;
	}

	/**
	 * On the groups tab this toggles the member list. On the people tab it opens the sharing
	 * screen: directly without a connection, otherwise after a roster lookup filtered by the
	 * selected person id, whose reply reaches applyFocus.
	 */
	private void membership() {
		if (tab == Tab.GROUPS) {
			members(!memberships);
			refresh();
		} else if (minecraft.getConnection() == null) {
			minecraft.gui.setScreen(new ClaimSharingScreen(this, area, null, null));
		} else {
			// Look the person up so the sharing screen opens with them selected (see applyFocus).
			lookupId = ClaimClientState.nextRequestId();
			ClaimPlayerList.send(new ClaimSharingPayload(lookupId, ClaimSharingPayload.Action.ROSTER, area.dimension(),
					area.claim().x(), area.claim().z(), area.id(), List.of(), subject, 0, ClaimRole.VISITOR,
					List.of(), ClaimRole.VISITOR, List.of(), null));
		}
	}

	void applyFocus(ClaimSharingPayload.Snapshot value) {
		// Ignores roster replies other than the one for the pending lookup; resetting lookupId
		// makes later rosters ignored too.
		if (lookupId == 0 || value.requestId() != lookupId) return;
		lookupId = 0;
		// The selected person id is compared to each player's UUID string; no match opens the
		// sharing screen with nothing selected.
		minecraft.gui.setScreen(new ClaimSharingScreen(this, area, value.players().stream()
				.filter(player -> player.id().toString().equals(subject)).findFirst().orElse(null), value));
	}

	/**
	 * On the people tab this always opens the sharing screen to invite someone. Otherwise a
	 * non-blank trimmed name either adds that player to the selected group in the member view or
	 * creates a new group with that name.
	 */
	private void add() {
		String text = name.getValue().trim();
		if (tab == Tab.PEOPLE) minecraft.gui.setScreen(new ClaimSharingScreen(this, area, null, null));
		else if (!waiting && !text.isEmpty())
			send(memberView() ? Action.ADD_GROUP_PLAYER : Action.CREATE_GROUP, memberView() ? subject : "", "", text);
	}

	/**
	 * Two steps outside the member view: the first press only arms confirm, and the second deletes
	 * the group or removes the person. A member is removed from the group at once, with the member
	 * as target and the group as key.
	 */
	private void remove() {
		if (waiting) return;
		if (memberView()) {
			if (selectedMember != null) send(Action.GROUP_MEMBER, selectedMember, subject, "false");
		} else if (!confirm) {
			confirm = true;
			refresh();
		} else {
			send(tab == Tab.PEOPLE ? Action.REMOVE_PERSON : Action.DELETE_GROUP, subject, "", "");
		}
	}

	/**
	 * Subject ids for the current tab; group and person lists stay empty until a snapshot arrives.
	 */
	private List<String> subjects() {
		ClaimPolicy policy = snapshot == null ? ClaimPolicy.EMPTY : snapshot.policy();
		return switch (tab) {
			case RULES -> List.of();
			case RIGHTS -> List.of("visitor", "member");
			case GROUPS -> policy.groups().stream().map(ClaimPolicy.Group::id).toList();
			case PEOPLE -> policy.people().stream().map(ClaimPolicy.Person::id).toList();
		};
	}

	private void nextSubject() {
		List<String> ids = subjects();
		if (ids.isEmpty()) return;
		// An unknown subject gives index -1 and so moves to the first id; for ids [a, b, c] and
		// subject c, (2 + 1) % 3 = 0 wraps to a.
		subject = ids.get((ids.indexOf(subject) + 1) % ids.size());
		selectedMember = null;
		confirm = false;
		refresh();
	}

	private Component subjectLabel() {
		ClaimPolicy policy = snapshot == null ? ClaimPolicy.EMPTY : snapshot.policy();
		ClaimPolicy.Group group = policy.group(subject);
		ClaimPolicy.Person person = policy.person(subject);
		return switch (tab) {
			case RULES, RIGHTS -> tr("scope." + subject);
			case GROUPS -> group == null ? tr("no_group") : Component.literal(group.name());
			// A person is shown with the names of their groups, skipping group ids the policy no
			// longer holds.
			case PEOPLE -> person == null ? tr("no_person") : Component.literal(person.name() + " · "
					+ String.join(", ", person.groups().stream().map(policy::group).filter(Objects::nonNull)
					.map(ClaimPolicy.Group::name).toList()));
		};
	}

	private String query() {
		return search == null ? "" : search.getValue().trim().toLowerCase(Locale.ROOT);
	}

	/** Every query word must appear in the key or its shown name. */
	private boolean matches(String key) {
		String text = (key.replace('_', ' ') + " " + key + " " + label(key).getString()).toLowerCase(Locale.ROOT);
		return Arrays.stream(query().split("\\s+")).allMatch(text::contains);
	}

	/** Settings of a category for the current tab: users see what the server leaves to areas, the
	 * server overview only what it fixes, administrators everything. */
	private List<String> categoryKeys(String category) {
		boolean rules = tab == Tab.RULES;
		List<String> keys = new ArrayList<>();
		if (rules) {
			for (ClaimRule rule : ClaimRule.values())
				if (rule.category().equals(category) && listed(serverRules.configurable(rule))) keys.add(rule.key());
		} else {
			for (ClaimPermission right : ClaimPermission.values())
				if (right != ClaimPermission.PVP && right.category().equals(category)
						&& listed(serverRules.configurable(right))) keys.add(right.key());
		}
		for (ClaimAddonSetting addon : ClaimClientState.addonSettings().values())
			if (addon.kind() == (rules ? ClaimAddonSetting.Kind.RULE : ClaimAddonSetting.Kind.PERMISSION)
					&& addon.category().key().equals(category) && listed(serverRules.configurable(addon)))
				keys.add(addon.key());
		return keys;
	}

	/**
	 * Administrators see every key; an area sees only configurable keys, while its server view
	 * sees only the keys the server fixes.
	 */
	private boolean listed(boolean configurable) {
		return area == null || configurable != serverView;
	}

	/**
	 * Keeps the current category when no category has any key.
	 */
	private String firstCategory() {
		return Arrays.stream(CATEGORIES).filter(value -> !categoryKeys(value).isEmpty()).findFirst().orElse(category);
	}

	/** All rows of the current view; a search spans every category. */
	private List<String> entries() {
		if (memberView()) {
			return snapshot == null ? List.of() : snapshot.policy().people().stream()
					.filter(person -> person.groups().contains(subject)).map(ClaimPolicy.Person::id)
					.filter(this::matches).toList();
		}
		List<String> keys = new ArrayList<>();
		for (String value : CATEGORIES)
			if (!query().isEmpty() || value.equals(category))
				categoryKeys(value).stream().filter(this::matches).forEach(keys::add);
		return keys;
	}

	private List<String> keys() {
		List<String> all = entries();
		int first = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / ROWS)) * ROWS;
		return all.subList(first, Math.min(all.size(), first + ROWS));
	}

	private ClaimAddonSetting addon(String key) {
		return ClaimClientState.addonSettings().get(key);
	}

	/**
	 * Addon settings carry their own localized names, picked by the client's language code;
	 * built-in keys use translation keys chosen by tab.
	 */
	private Component label(String key) {
		if (memberView()) {
			ClaimPolicy.Person person = snapshot == null ? null : snapshot.policy().person(key);
			return Component.literal(person == null ? key : person.name());
		}
		ClaimAddonSetting addon = addon(key);
		return addon != null ? Component.literal(addon.name().in(Minecraft.getInstance().options.languageCode))
				: Component.translatable((tab == Tab.RULES ? "better_claim.rule." : "better_claim.permission.") + key);
	}

	private Component description(String key) {
		ClaimAddonSetting addon = addon(key);
		return addon != null ? Component.literal(addon.description().in(Minecraft.getInstance().options.languageCode))
				: Component.translatable((tab == Tab.RULES ? "better_claim.rule." : "better_claim.permission.")
						+ key + ".description");
	}

	/** The server setting of a key: its own for administrators, else including locked fallbacks. */
	private ClaimServerRules.Setting setting(String key, boolean own) {
		ClaimAddonSetting addon = addon(key);
		if (addon != null) return serverRules.addonSetting(addon);
		if (tab == Tab.RULES) return serverRules.setting(ClaimRule.valueOf(key.toUpperCase(Locale.ROOT)));
		ClaimPermission right = ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
		ClaimServerRules.Setting stored = serverRules.permissionSetting(right);
		return own ? stored : new ClaimServerRules.Setting(stored.defaultValue(), serverRules.permissionMode(right));
	}

	private static Boolean inherited(Map<String, Boolean> values, String key) {
		// Keys containing ':' are addon keys and are read directly; built-in permission keys go
		// through ClaimPolicy.inherited.
		return key.contains(":") ? values.get(key)
				: ClaimPolicy.inherited(values, ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT)));
	}

	/**
	 * Requires a snapshot. It first uses the base map's value, then the addon default, then
	 * follows the fallback chain to its root. Permissions before LEGACY_COUNT read the snapshot's
	 * bit mask; later ones use publicDefault, and members get all of them except FAKE_PLAYERS.
	 */
	private boolean base(boolean member, String key) {
		Boolean value = inherited(member ? snapshot.policy().members() : snapshot.policy().visitors(), key);
		if (value != null) return value;
		ClaimAddonSetting addon = addon(key);
		if (addon != null) return member ? addon.memberDefault() : addon.visitorDefault();
		ClaimPermission right = ClaimPermission.valueOf(key.toUpperCase(Locale.ROOT));
		while (right.fallback() != null) right = right.fallback();
		return right.ordinal() < ClaimPermission.LEGACY_COUNT
				? ((member ? snapshot.memberRights() : snapshot.visitorRights()) & right.bit()) != 0
				: right.publicDefault() || member && right != ClaimPermission.FAKE_PLAYERS;
	}

	/** The effective value of a setting for the selected subject. */
	private boolean value(String key) {
		ClaimServerRules.Setting fixed = setting(key, false);
		if (fixed.mode() != ClaimServerRules.Mode.OWNER) return fixed.mode() == ClaimServerRules.Mode.ALLOW;
		if (snapshot == null) return fixed.defaultValue();
		ClaimPolicy policy = snapshot.policy();
		Boolean value = null;
		switch (tab) {
			case RULES -> value = policy.rules().getOrDefault(key, fixed.defaultValue());
			case RIGHTS -> value = base(subject.equals("member"), key);
			case GROUPS -> value = policy.group(subject) == null ? null : inherited(policy.group(subject).rights(), key);
			case PEOPLE -> {
				ClaimPolicy.Person person = policy.person(subject);
				value = person == null ? null : inherited(person.rights(), key);
				// A person's own value comes first; otherwise their groups are checked in order
				// and a deny from any group stops the scan, so one group denying outweighs others
				// granting.
				if (person != null && value == null) {
					for (String id : person.groups()) {
						Boolean granted = policy.group(id) == null ? null : inherited(policy.group(id).rights(), key);
						if (granted != null) value = granted;
						if (Boolean.FALSE.equals(granted)) break;
					}
				}
			}
		}
		// With no value found, for example a missing group or person, the member default applies.
		return value != null ? value : base(true, key);
	}

	private Component state(String key) {
		// Areas show the effective allow/deny. Administrators see the server mode, and for rules
		// in OWNER mode the default areas start from as well.
		if (area != null) return Component.translatable("better_claim.settings." + (value(key) ? "allow" : "deny"));
		ClaimServerRules.Setting setting = setting(key, true);
		return tr("mode." + setting.mode().name().toLowerCase(Locale.ROOT)
				+ (setting.mode() == ClaimServerRules.Mode.OWNER && tab == Tab.RULES
				? setting.defaultValue() ? "_allow" : "_deny" : ""));
	}

	private void change(int row) {
		String key = displayedKeys[row];
		// Edits need a loaded, editable snapshot outside the server view; choosing a member is
		// still allowed while a request is pending.
		if (key == null || serverView || snapshot == null || !snapshot.editable()) return;
		if (memberView()) {
			selectedMember = key;
			confirm = false;
			refresh();
			return;
		}
		if (waiting) return;
		if (area == null) {
			// Administrators cycle the server mode; rules also cycle the default that areas start from.
			ClaimServerRules.Setting current = setting(key, true);
			ClaimServerRules.Mode mode = current.mode();
			if (tab == Tab.RIGHTS) {
				// Rights step to the next of the first three modes in declaration order and wrap
				// after the third.
				send(Action.ADMIN_PERMISSION, ClaimServerRules.Mode.values()[(mode.ordinal() + 1) % 3].name(), key, "");
				return;
			}
			// Rules cycle through four states: OWNER with true, OWNER with false, ALLOW, DENY,
			// then back to OWNER with true.
			ClaimServerRules.Setting following = switch (mode) {
				case OWNER -> current.defaultValue() ? new ClaimServerRules.Setting(false, mode)
						: new ClaimServerRules.Setting(true, ClaimServerRules.Mode.ALLOW);
				case ALLOW -> new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY);
				case DENY -> new ClaimServerRules.Setting(true, ClaimServerRules.Mode.OWNER);
			};
			send(Action.ADMIN_SET, following.mode().name(), key, Boolean.toString(following.defaultValue()));
			return;
		}
		// Area edits send the opposite of the effective value, so a right allowed only by
		// inheritance is stored as an explicit deny.
		String value = Boolean.toString(!value(key));
		switch (tab) {
			case RULES -> send(Action.RULE, "", key, value);
			case RIGHTS -> send(Action.BASE_RIGHT, subject, key, value);
			case GROUPS -> send(Action.GROUP_RIGHT, subject, key, value);
			case PEOPLE -> send(Action.PERSON_RIGHT, subject, key, value);
		}
	}

	private void send(Action action, String target, String key, String value) {
		// A fresh id makes apply drop replies to earlier requests; waiting blocks other writes
		// until the reply or the timeout in tick.
		requestId = ClaimClientState.nextRequestId();
		waiting = true;
		ticks = 0;
		confirm = false;
		// Administrator requests carry an empty dimension and id and zero coordinates.
		pendingRequest = new ClaimPolicyActionPayload(requestId, action, area == null ? "" : area.dimension(),
				area == null ? 0 : area.claim().x(), area == null ? 0 : area.claim().z(),
				area == null ? "" : area.id(), target, key, value);
		if (minecraft.level != null) ClaimNetwork.sendToServer(pendingRequest);
		// Only writes show the saving status; loads keep the current message.
		if (action != Action.GET && action != Action.ADMIN_GET) status = Component.translatable("better_claim.map.saving");
		refresh();
	}

	void apply(ClaimPolicySnapshotPayload value) {
		// A reply is accepted only when it carries the id of the last request, even if that
		// request has already timed out.
		if (pendingRequest == null || value.requestId() != requestId) return;
		snapshot = value;
		waiting = false;
		serverRules = value.serverRules();
		ClaimClientState.applyServerRules(serverRules);
		status = value.status().equals("ok") ? Component.empty()
				: Component.translatable("better_claim.message." + value.status());
		ClaimPolicy policy = value.policy();
		String text = pendingRequest.value().trim();
		// After a successful add or create, the matching member or group is found by
		// case-insensitive name and selected. The fields are cleared, and clearing the search also
		// keeps the new member from being hidden by it.
		if (value.status().equals("updated") || value.status().equals("pvp_pending")) {
			// Show what was just created: the new member (even if the search hid it) or the new group.
			if (pendingRequest.action() == Action.ADD_GROUP_PLAYER) {
				policy.people().stream().filter(person -> person.name().equalsIgnoreCase(text)).findFirst()
						.ifPresent(person -> selectedMember = person.id());
				name.setValue("");
				search.setValue("");
			} else if (pendingRequest.action() == Action.CREATE_GROUP) {
				policy.groups().stream().filter(group -> group.name().equalsIgnoreCase(text)).findFirst()
						.ifPresent(group -> subject = group.id());
				name.setValue("");
			}
		}
		// A deleted subject is replaced by the first remaining one, and a selected member who is
		// gone or has left the group is deselected.
		if (!subjects().contains(subject)) subject = subjects().isEmpty() ? "" : subjects().getFirst();
		ClaimPolicy.Person member = selectedMember == null ? null : policy.person(selectedMember);
		if (member == null || !member.groups().contains(subject)) selectedMember = null;
		refresh();
	}

	void applyServerRules(ClaimServerRules rules) {
		serverRules = rules;
		refresh();
	}

	void catalogChanged() {
		refresh();
	}

	/**
	 * Runs on every render, before init has built the widgets (hence the search check), and after
	 * each state change. Page clamp example: 17 entries give (17 - 1) / 8 = 2, so pages 0 to 2,
	 * and page 5 becomes 2.
	 */
	private void refresh() {
		if (search == null) return;
		if (!memberView() && query().isEmpty() && categoryKeys(category).isEmpty()) category = firstCategory();
		List<String> all = entries();
		page = Math.clamp(page, 0, Math.max(0, (all.size() - 1) / ROWS));
		boolean admin = area == null;
		boolean editable = snapshot != null && snapshot.editable() && !serverView;
		boolean owner = editable && (admin || snapshot.owner());
		boolean groups = tab == Tab.GROUPS;
		boolean people = tab == Tab.PEOPLE;
		// Administrator and server views show only the first two tabs, RULES and RIGHTS.
		for (Tab value : Tab.values()) tabs[value.ordinal()].visible = value.ordinal() < 2 || !admin && !serverView;
		// The server overview link appears only in an area's own view and only once the server
		// fixes something relevant.
		serverOverview.visible = serverOverview.active = !admin && !serverView && snapshot != null && fixedSettings();
		int y = 116;
		// Hidden category buttons take no space: visible ones are stacked 30 units apart from y
		// 116.
		for (int index = 0; index < CATEGORIES.length; index++) {
			Button button = categories[index];
			button.visible = !memberView() && categoryKeys(CATEGORIES[index]).stream().anyMatch(this::matches);
			if (button.visible) {
				button.setY(y);
				y += 30;
			}
		}
		for (int slot = 0; slot < ROWS; slot++) {
			int index = page * ROWS + slot;
			displayedKeys[slot] = index < all.size() ? all.get(index) : null;
			rows[slot].visible = displayedKeys[slot] != null;
			// Member rows stay clickable for selection even when the policy is not editable.
			rows[slot].active = rows[slot].visible && (memberView() || editable);
			if (rows[slot].visible) rows[slot].setMessage(label(displayedKeys[slot]));
		}
		// A key that is not on this page gives indexOf -1, so the first row is explained.
		explained = Math.max(0, Arrays.asList(displayedKeys).indexOf(explainedKey));
		name.visible = groups;
		name.active = owner;
		add.visible = membership.visible = remove.visible = groups || people;
		add.active = owner && (people || !name.getValue().isBlank());
		add.setMessage(tr(people ? "invite" : memberView() ? "add_member" : "create"));
		// On the groups tab anyone may open the member list of a selected group; assigning people
		// to groups needs owner rights.
		membership.active = groups ? !subject.isEmpty() : owner && !subject.isEmpty();
		membership.setMessage(tr(people ? "assign_groups" : memberView() ? "group_rights" : "members"));
		rename.visible = clearOverride.visible = groups && !memberView();
		rename.active = owner && !subject.isEmpty() && !name.getValue().isBlank();
		clearOverride.active = owner && !subject.isEmpty() && Arrays.asList(displayedKeys).contains(explainedKey);
		// The people tab has no rename button, so remove takes the full width.
		remove.setX(people ? 38 : 128);
		remove.setWidth(people ? 174 : 84);
		remove.active = owner && (memberView() ? selectedMember != null : !subject.isEmpty());
		remove.setMessage(tr(confirm ? "confirm_remove" : "remove"));
		reset.visible = !serverView && (tab == Tab.RULES || tab == Tab.RIGHTS);
		reset.active = editable;
		scope.visible = !admin && !serverView && tab != Tab.RULES;
		scope.setMessage(subjectLabel());
		previous.visible = next.visible = all.size() > ROWS;
		previous.active = page > 0;
		next.active = (page + 1) * ROWS < all.size();
	}

	/** Whether the server fixes anything the areas see; addon locks count only for installed addons. */
	private boolean fixedSettings() {
		// Addon keys contain ':'.
		return serverRules.settings().entrySet().stream().anyMatch(entry ->
				entry.getValue().mode() != ClaimServerRules.Mode.OWNER
						&& (!entry.getKey().contains(":") || addon(entry.getKey()) != null));
	}

	/** Explains the row under the pointer; false if there is none. */
	private boolean hover(double x, double y) {
		for (int slot = 0; slot < ROWS; slot++) {
			Button row = rows[slot];
			if (row != null && row.visible && x >= row.getX() && x < row.getX() + row.getWidth()
					&& y >= row.getY() && y < row.getY() + row.getHeight()) {
				explainedKey = displayedKeys[slot];
				explained = slot;
				return true;
			}
		}
		return false;
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		super.mouseMoved(mouseX, mouseY);
		// mouseMoved receives screen coordinates, so they are divided by the UI scale; drag events
		// arrive already scaled.
		hover(mouseX / uiScale(), mouseY / uiScale());
	}

	@Override
	protected boolean mouseDraggedScaled(MouseButtonEvent event, double dragX, double dragY) {
		hover(event.x(), event.y());
		return super.mouseDraggedScaled(event, dragX, dragY);
	}

	@Override
	public void tick() {
		// About five seconds at 20 ticks per second; clearing waiting re-enables writes even
		// though no reply came.
		if (waiting && ++ticks > 100) {
			waiting = false;
			status = Component.translatable("better_claim.message.timeout");
			refresh();
		}
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}

	@Override
	protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		// Refreshing first keeps the rows and displayedKeys in step with the state before hover
		// reads them.
		refresh();
		// Without a hovered row, keyboard users get the focused row explained.
		if (!hover(mouseX, mouseY) && minecraft.getLastInputType().isKeyboard()) {
			for (int slot = 0; slot < ROWS; slot++) {
				if (rows[slot].visible && rows[slot].isFocused()) {
					explainedKey = displayedKeys[slot];
					explained = slot;
				}
			}
		}
		int width = canvasWidth() - 38 - LIST;
		g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
		ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
		ClaimUi.header(g, font, title, area == null ? tr("admin_subtitle")
				: Component.literal(area.claim().name().isBlank()
				? Component.translatable("better_claim.map.unnamed").getString() : area.claim().name()),
				27, 34, canvasWidth() - 138);
		ClaimUi.card(g, 26, 104, 198, canvasHeight() - 156);
		ClaimUi.card(g, LIST - 12, 104, width + 24, canvasHeight() - 156);
		frame(g, search, LIST, 116, width);
		if (name.visible) frame(g, name, 38, 332, 174);
		if (tab == Tab.RULES || serverView || area == null)
			wrapped(g, tr(serverView ? "server_hint" : area == null ? "admin_hint" : "rules_hint"),
					LIST, 156, width, 172, ClaimUi.MUTED);
		if (displayedKeys[0] == null)
			wrapped(g, tr(snapshot == null ? "loading" : "empty"), LIST, 186, width, 398, ClaimUi.MUTED);
		if (previous.visible)
			g.centeredText(font, Component.translatable("better_claim.areas.page", page + 1,
					Math.max(1, (entries().size() + ROWS - 1) / ROWS)), LIST + width / 2, 411, ClaimUi.MUTED);
		String key = displayedKeys[explained];
		if (key != null && !memberView()) {
			g.text(font, label(key), LIST, 436, ClaimUi.GOLD, true);
			wrapped(g, description(key), LIST, 450, width, canvasHeight() - 56, ClaimUi.MUTED);
		}
		// The PVP countdown uses the left column's lower space, which the name field and group
		// buttons occupy on the groups and people tabs.
		if (snapshot != null && snapshot.pvpSeconds() > 0 && !(tab == Tab.GROUPS || tab == Tab.PEOPLE))
			wrapped(g, tr("pvp_timer", snapshot.pvpSeconds()), 38, 334, 174, canvasHeight() - 96, ClaimUi.GOLD);
		ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
		g.text(font, Component.literal(font.plainSubstrByWidth(status.getString(), canvasWidth() - 54)), 27,
				ClaimUi.footerContentY(canvasHeight(), font.lineHeight), ClaimUi.GOLD, true);
		renderChildren(g, mouseX, mouseY, partial);
	}

	private void frame(GuiGraphicsExtractor g, EditBox field, int x, int y, int width) {
		g.fill(x, y, x + width, y + 26, 0xFF101C28);
		ClaimUi.border(g, x, y, width, 26, !field.active ? 0xFF39424D : field.isFocused() ? ClaimUi.GOLD : 0xFF556374);
	}

	private void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int bottom, int color) {
		// Lines are 3 units apart; drawing stops before any line would cross bottom.
		for (FormattedCharSequence line : font.split(text, width)) {
			if (y + font.lineHeight > bottom) break;
			g.text(font, line, x, y, color, true);
			y += font.lineHeight + 3;
		}
	}
}
