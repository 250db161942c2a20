/*
 * Scripted UI checks for the claim policy editor, its reset confirmation and the area settings
 * overview; they throw IllegalStateException from check at the first unmet expectation. checkSizes
 * is the entry point: for each of three window sizes it builds a ClaimPolicyScreen, answers its
 * requests with snapshots keyed to the screen's current requestId, and then runs every focused
 * check routine at that size. Private screen state is read and written by reflection through
 * field, keys, categoryKeys and category, so these helpers depend on the exact member names of the
 * screen classes. Widget positions are in canvas units, so clicks and hovers multiply them by
 * uiScale to get the coordinates the screen's mouse handlers receive. preview instead installs one
 * prepared screen on the running game for a numbered stage. Several checks change the static
 * ClaimClientState rules or addon catalog, and they put an empty value back afterwards because
 * later checks and other screens read that shared state.
 */
package dev.telreren.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;

import org.slf4j.LoggerFactory;

/**
 * Holds only static members. checkSizes and preview are the package-visible entry points; the
 * other members are fixtures, reflection and input helpers, or the per-feature checks that
 * checkSizes runs.
 */
final class ClaimPolicyClientSmokeTest {
	/**
	 * Shared policy fixture. It has two area rules (explosion_blocks off, raids on), two base
	 * rights set with false as the first argument (chests denied, doors allowed), the groups
	 * builders (place, break) and friends (chests), and one person with id "user" in builders who
	 * has a personal chests denial. Later checks depend on these values: the groups tab picks
	 * "builders", the people tab picks "user", and the builders member list contains only "user".
	 */
	private static final dev.telreren.claim.ClaimPolicy POLICY = dev.telreren.claim.ClaimPolicy.EMPTY
		.rule("explosion_blocks", false).rule("raids", true).base(false, "chests", false).base(false, "doors", true).withGroups(java.util.List.of(
			new dev.telreren.claim.ClaimPolicy.Group("builders", "Builders", java.util.Map.of("place", true, "break", true)),
		new dev.telreren.claim.ClaimPolicy.Group("friends", "Friends", java.util.Map.of("chests", true)))).withPeople(java.util.List.of(
		new dev.telreren.claim.ClaimPolicy.Person("user", "Alex", java.util.List.of("builders"), java.util.Map.of("chests", false))));

	/**
	 * Server rules fixture. Every ClaimRule keeps its default value in OWNER mode, and
	 * BLOCK_ENCHANTMENTS alone is fixed to false in DENY mode. That single fixed rule is what
	 * makes the server-overview shortcut appear after a normal reply in
	 * checkServerOverviewVisibility.
	 */
	private static dev.telreren.claim.ClaimServerRules rules() {
		java.util.HashMap<String, dev.telreren.claim.ClaimServerRules.Setting> values = new java.util.HashMap<>();
		// Builds one entry per ClaimRule, keyed by rule.key(), so no rule is left out of the map
		// handed to the constructor.
		for (dev.telreren.claim.ClaimRule rule : dev.telreren.claim.ClaimRule.values()) {
			values.put(rule.key(), new dev.telreren.claim.ClaimServerRules.Setting(
				rule.defaultValue(), dev.telreren.claim.ClaimServerRules.Mode.OWNER));
		}
		return new dev.telreren.claim.ClaimServerRules(values)
			.change(dev.telreren.claim.ClaimRule.BLOCK_ENCHANTMENTS,
				new dev.telreren.claim.ClaimServerRules.Setting(
					false, dev.telreren.claim.ClaimServerRules.Mode.DENY));
	}

	/**
	 * Area fixture whose claim has role OWNER. The two true flags after the chunk count matter:
	 * checkOverview copies this area with the second flag set to false to get the manager view.
	 * Fixed UUIDs keep the ids identical on every call, so area().id() can be compared with the
	 * areaId a request sends.
	 */
	private static dev.telreren.network.ClaimAreaSnapshotPayload.Area area() {
		var claim = new dev.telreren.network.ClaimSnapshotPayload.ShownClaim(1, 2,
			new java.util.UUID(0, 1).toString(), "Alex", "Castle by the lake",
			dev.telreren.claim.ClaimRole.OWNER, 0, dev.telreren.claim.ClaimPermission.defaultMemberRights(), false, "", "", false);
		return new dev.telreren.network.ClaimAreaSnapshotPayload.Area(
			"minecraft:overworld", new java.util.UUID(0, 2).toString(), 12, true, true, claim, dev.telreren.claim.ClaimWelcomeStyle.DEFAULT);
	}

	/**
	 * Uses getDeclaredField on the runtime class, which does not search superclasses, so it only
	 * reaches fields declared directly in the concrete screen class. A missing name throws
	 * NoSuchFieldException and aborts the check.
	 */
	private static Object field(Object screen, String name) throws ReflectiveOperationException {
		var field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	/**
	 * Answers the screen's latest request. The requestId is read at call time, so offset 0 matches
	 * the request in flight and offset -1 imitates a stale reply. editable is passed to both
	 * permission flags, and the policy is always POLICY with the rules() fixture.
	 */
	private static void reply(ClaimPolicyScreen screen, boolean editable, int offset)
		throws ReflectiveOperationException {
		screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
			(int) field(screen, "requestId") + offset, "ok", editable, editable, 0,
			dev.telreren.claim.ClaimPermission.defaultMemberRights(), POLICY, rules()));
	}

	/**
	 * Finds the first Button whose text equals the translation of "better_claim.policy." plus the
	 * label, so labels are translation-key suffixes and not field names. If no button matches,
	 * orElseThrow fails the check.
	 */
	private static void click(ScaledClaimScreen screen, String label) {
		var button = screen.children().stream()
			.filter(Button.class::isInstance).map(Button.class::cast)
			.filter(widget -> widget.getMessage().getString().equals(
				net.minecraft.network.chat.Component.translatable("better_claim.policy." + label).getString()))
			.findFirst().orElseThrow();
		// The centre of the button is in canvas units, so it is scaled to window space. At a scale
		// of 2, a button at x 38 with width 174 is clicked at (38 + 87) * 2 = 250.
		float scale = screen.uiScale();
		var event = new net.minecraft.client.input.MouseButtonEvent(
			(button.getX() + button.getWidth() / 2.0) * scale,
			(button.getY() + button.getHeight() / 2.0) * scale,
			new net.minecraft.client.input.MouseButtonInfo(1, 0));
		// Fails when mouseClicked returns false, which means the scaled event did not reach any
		// handler. The release then completes the press the same way real input does.
		check(screen.mouseClicked(event, false), "Policy tab must route scaled clicks");
		screen.mouseReleased(event);
	}

	/**
	 * Runs the whole suite once for each window size, each time on fresh screens, and logs a
	 * marker line only after all checks have passed.
	 */
	static void checkSizes() throws ReflectiveOperationException {
		// Three window sizes, from small to large, so that layout limits are checked under
		// different uiScale values.
		for (int[] size : new int[][] { { 720, 440 }, { 360, 220 }, { 1_280, 720 } }) {
			var screen = new ClaimPolicyScreen(null, area());
			screen.init(size[0], size[1]);
			// A reply one id behind the pending request must be dropped, so snapshot stays null
			// until the reply that matches.
			reply(screen, true, -1);
			check(field(screen, "snapshot") == null, "Stale policy replies must be ignored");
			reply(screen, true, 0);

			click(screen, "groups");
			// "builders" is the first group in POLICY, so opening the groups tab must select a
			// saved group and not an empty subject.
			check(field(screen, "subject").equals("builders"), "Groups tab must choose a valid saved group");
			// The group name box is replaced when the screen rebuilds on resize, so it is read
			// again by reflection after the resize to confirm the typed text was carried over.
			var draft = (net.minecraft.client.gui.components.EditBox) field(screen, "name");
			draft.setValue("Unsaved group");
			screen.resize(size[0], size[1]);
			check(((net.minecraft.client.gui.components.EditBox) field(screen, "name"))
				.getValue().equals("Unsaved group"), "Policy resize must keep the group draft");

			reply(screen, true, 0);
			click(screen, "people");
			// The people tab must select by the stored person id "user", not by the display name.
			check(field(screen, "subject").equals("user"), "People tab must select the stored UUID");

			click(screen, "rights");
			check(field(screen, "subject").equals("visitor"), "Rights tab starts with visitor defaults");
			// A reply at the current id with editable false stands for revoked rights. The screen
			// must accept it and show its editable() as false instead of keeping the earlier
			// editable snapshot.
			reply(screen, false, 0);
			check(!((dev.telreren.network.ClaimPolicySnapshotPayload) field(screen, "snapshot")).editable(),
				"Permission revocation must be acknowledged");
			// Every widget must sit at least 12 canvas units inside the left and right edges and
			// end above the bottom 38-unit band of the canvas.
			for (var child : screen.children()) {
				if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) {
					check(widget.getX() >= 12
						&& widget.getX() + widget.getWidth() <= screen.canvasWidth() - 12
						&& widget.getY() + widget.getHeight() < screen.canvasHeight() - 38,
						"Policy controls must stay inside the frame");
				}
			}
			// Each routine below creates its own screens at this size, so none of them depends on
			// the state of the screen above.
			checkServerControls(size[0], size[1]);
			checkAllServerControls(size[0], size[1]);
			checkEditorUsability(size[0], size[1]);
			checkServerOverviewVisibility(size[0], size[1]);
			checkHoverExplanation(size[0], size[1]);
			checkExplanationAfterSave(size[0], size[1]);
			checkAddonEditor(size[0], size[1]);
			checkReset(size[0], size[1]);
			checkActionLayout(size[0], size[1]);
			checkOverview(size[0], size[1]);
			checkGroupMembers(size[0], size[1]);
		}
		// checkServerControls and checkAllServerControls write locked rules into the static client
		// state, so it is reset to EMPTY before the success line is logged.
		ClaimClientState.applyServerRules(dev.telreren.claim.ClaimServerRules.EMPTY);
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_POLICY_UI_PASSED: scaled tabs, identity selection, stale responses, drafts, "
			+ "revocation and layout bounds at three sizes");
	}

	/**
	 * Branches are tested from the top and each one returns, so the ranges only cover stages not
	 * caught earlier. For example, stage 41 is not 42, 39, 40 or 38, so it lands in the stage >=
	 * 33 branch. Stages 28 to 30 reach the stage >= 25 reset branch, and only stages below 19
	 * reach the final block.
	 */
	static void preview(net.minecraft.client.Minecraft game, int stage) throws ReflectiveOperationException {
		if (stage == 42) {
			// Opens the rights tab, answers it, and then applies factoryDefaults as the live
			// server rules.
			var screen = new ClaimPolicyScreen(null, area(), ClaimPolicyScreen.Tab.RIGHTS);
			game.gui.setScreen(screen);
			reply(screen, true, 0);
			screen.applyServerRules(dev.telreren.claim.ClaimServerRules.factoryDefaults());
			return;
		}
		if (stage == 39 || stage == 40) {
			// Stage 39 opens the groups tab and stage 40 the people tab. Only stage 39 goes on to
			// the membership view, and it renders before clicking so that the rows array holds
			// laid-out buttons.
			var screen = new ClaimPolicyScreen(null, area(), stage == 39 ? ClaimPolicyScreen.Tab.GROUPS : ClaimPolicyScreen.Tab.PEOPLE);
			game.gui.setScreen(screen);
			reply(screen, true, 0);
			renderAt(screen, 0, 0);
			if (stage == 39) {
				press(screen, "membership");
				renderAt(screen, 0, 0);
				clickRow(screen, ((Button[]) field(screen, "rows"))[0]);
			}
			return;
		}
		if (stage == 38) {
			var screen = new ClaimPolicyScreen(null, area());
			game.gui.setScreen(screen);
			// Uses the longer snapshot constructor with the status "pvp_pending", a policy with
			// pvp turned off, and two extra trailing values, then filters the list with the search
			// box.
			screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
				(int) field(screen, "requestId"), "pvp_pending", true, true, 0,
				dev.telreren.claim.ClaimPermission.defaultMemberRights(), POLICY.rule("pvp", false),
				rules(), 60, true));
			((EditBox) field(screen, "search")).setValue("pvp");
			return;
		}
		if (stage >= 33) {
			// Installs the addon fixture catalog in shared client state before building the
			// screen. Stage 35 uses no area and stage 34 opens the rules tab; the other stages in
			// this range open the rights tab.
			ClaimClientState.applyAddonCatalog(new dev.telreren.network.ClaimAddonCatalogPayload(
				ClaimAddonFixtures.definitions()));
			var screen = new ClaimPolicyScreen(null, stage == 35 ? null : area(),
				stage == 34 ? ClaimPolicyScreen.Tab.RULES : ClaimPolicyScreen.Tab.RIGHTS);
			game.gui.setScreen(screen);
			reply(screen, true, 0);
			category(screen, "addons");
			// Stage 35 then forces the HAND addon setting to false in DENY mode.
			if (stage == 35) {
				screen.applyServerRules(rules().changeAddon(ClaimAddonFixtures.HAND,
					new dev.telreren.claim.ClaimServerRules.Setting(
						false, dev.telreren.claim.ClaimServerRules.Mode.DENY)));
			}
			return;
		}
		if (stage >= 31) {
			// Stages 31 and 32 use the wrapper screen; stage 32 shows the area-rules variant.
			game.gui.setScreen(new HoverExplanationPreview(stage == 32));
			return;
		}
		if (stage == 27) {
			var screen = new ClaimPolicyScreen(null, area(), ClaimPolicyScreen.Tab.PEOPLE);
			game.gui.setScreen(screen);
			// Answers with ClaimPolicy.EMPTY, so the people tab opens with no saved people.
			screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
				(int) field(screen, "requestId"), "ok", true, true, 0,
				dev.telreren.claim.ClaimPermission.defaultMemberRights(),
				dev.telreren.claim.ClaimPolicy.EMPTY, rules()));
			return;
		}
		if (stage >= 25) {
			// Stage 26 opens the reset confirmation without an area and the other stages in this
			// range open it with one. The reply has owner set, so the optional scope buttons are
			// enabled, and stage 25 also turns on the group scope.
			var screen = new ClaimPolicyScreen(null, stage == 26 ? null : area());
			game.gui.setScreen(screen);
			reply(screen, true, 0);
			click(screen, "reset");
			var reset = (ClaimPolicyResetScreen) game.gui.screen();
			resetReply(reset, true, true, "ok", 0);
			if (stage == 25) {
				press(reset, "groupButton");
			}
			return;
		}
		if (stage >= 22) {
			var screen = new ClaimPolicyScreen(null, area());
			game.gui.setScreen(screen);
			reply(screen, true, 0);
			// Stage 22 filters for piston and stage 24 for a term that matches nothing. Stage 23
			// goes through the server overview screen instead.
			if (stage == 22) {
				((EditBox) field(screen, "search")).setValue("piston");
			}
			if (stage == 23) {
				click(screen, "server_overview");
				// click(server_overview) replaces the game's current screen, so the new read-only
				// editor is fetched from game.gui and answered separately.
				screen = (ClaimPolicyScreen) game.gui.screen();
				reply(screen, true, 0);
				click(screen, "rights");
				screen.applyServerRules(rules()
					.changePermission(dev.telreren.claim.ClaimPermission.BREAK, dev.telreren.claim.ClaimServerRules.Mode.ALLOW)
					.changePermission(dev.telreren.claim.ClaimPermission.PLACE, dev.telreren.claim.ClaimServerRules.Mode.DENY));
			}
			if (stage == 24) {
				((EditBox) field(screen, "search")).setValue("zzzz-no-match");
			}
			return;
		}
		if (stage >= 19) {
			var screen = new ClaimPolicyScreen(null, stage == 19 ? null : area());
			game.gui.setScreen(screen);
			reply(screen, true, 0);
			// PVP is fixed to false in ALLOW mode. Stage 19 has no area and stage 21 switches to
			// the rights tab, and then the animals category is selected before the rules are
			// applied.
			var forced = rules().change(dev.telreren.claim.ClaimRule.PVP,
				new dev.telreren.claim.ClaimServerRules.Setting(
					false, dev.telreren.claim.ClaimServerRules.Mode.ALLOW));
			if (stage == 21) {
				click(screen, "rights");
			}
			category(screen, "animals");
			screen.applyServerRules(forced);
			return;
		}
		// Remaining stages. Stages 14 and 15 use no area, and the blocks below are cumulative:
		// every stage from 15 on also gets the rights tab with PLACE denied and BREAK allowed.
		var screen = new ClaimPolicyScreen(null, stage == 14 || stage == 15 ? null : area());
		game.gui.setScreen(screen);
		reply(screen, true, 0);
		if (stage == 11) {
			click(screen, "rights");
			// Writes the category and the memberships flag straight into the screen by reflection,
			// skipping the buttons that would normally set them.
			var category = screen.getClass().getDeclaredField("category");
			category.setAccessible(true);
			category.set(screen, "use");
		}
		if (stage == 12) {
			click(screen, "groups");
		}
		if (stage == 13) {
			click(screen, "people");
			var view = screen.getClass().getDeclaredField("memberships");
			view.setAccessible(true);
			view.set(screen, true);
		}
		if (stage >= 15) {
			click(screen, "rights");
			var forced = rules().changePermission(dev.telreren.claim.ClaimPermission.PLACE,
				dev.telreren.claim.ClaimServerRules.Mode.DENY).changePermission(dev.telreren.claim.ClaimPermission.BREAK,
				dev.telreren.claim.ClaimServerRules.Mode.ALLOW);
			// From stage 17 on, every permission is overridden to DENY, including the BREAK
			// allowance set just before.
			if (stage >= 17) {
				for (var permission : dev.telreren.claim.ClaimPermission.values()) {
					forced = forced.changePermission(permission,
						dev.telreren.claim.ClaimServerRules.Mode.DENY);
				}
			}
			// The rules go both to the shared client state and to the screen, so that a
			// ClaimSettingsScreen opened next for stage 18 sees the same locks.
			ClaimClientState.applyServerRules(forced);
			screen.applyServerRules(forced);
			if (stage == 18) {
				game.gui.setScreen(new ClaimSettingsScreen(null, area()));
			}
		}
	}

	/**
	 * Calls the screen's private keys() method. The checks treat its result as the setting keys
	 * currently shown after tab, category, search and server locks are applied. The unchecked cast
	 * relies on the method returning a list of strings.
	 */
	private static java.util.List<String> keys(ClaimPolicyScreen screen)
		throws ReflectiveOperationException {
		var method = ClaimPolicyScreen.class.getDeclaredMethod("keys");
		method.setAccessible(true);
		return (java.util.List<String>) method.invoke(screen);
	}

	/**
	 * Like keys, but asks for one named category no matter which category is selected, so a count
	 * can be checked for a category that is not open.
	 */
	private static java.util.List<String> categoryKeys(ClaimPolicyScreen screen, String category)
		throws ReflectiveOperationException {
		var method = ClaimPolicyScreen.class.getDeclaredMethod("categoryKeys", String.class);
		method.setAccessible(true);
		return (java.util.List<String>) method.invoke(screen, category);
	}

	/**
	 * Sets the selected category by writing the field, so the category buttons and anything they
	 * do when clicked are bypassed.
	 */
	private static void category(ClaimPolicyScreen screen, String category)
		throws ReflectiveOperationException {
		var field = ClaimPolicyScreen.class.getDeclaredField("category");
		field.setAccessible(true);
		field.set(screen, category);
	}

	/**
	 * Forces every permission and every rule, first in ALLOW mode and then in DENY mode, and
	 * expects each user tab and category to become empty and then refill when the locks are
	 * released.
	 */
	private static void checkAllServerControls(int width, int height)
		throws ReflectiveOperationException {
		var screen = new ClaimPolicyScreen(null, area());
		screen.init(width, height);
		reply(screen, true, 0);
		// free is rules() with BLOCK_ENCHANTMENTS returned to OWNER mode, so nothing in it is
		// fixed and every setting should be visible.
		var free = rules().change(dev.telreren.claim.ClaimRule.BLOCK_ENCHANTMENTS,
			new dev.telreren.claim.ClaimServerRules.Setting(
				false, dev.telreren.claim.ClaimServerRules.Mode.OWNER));
		for (var mode : java.util.List.of(dev.telreren.claim.ClaimServerRules.Mode.ALLOW,
			dev.telreren.claim.ClaimServerRules.Mode.DENY)) {
			var forced = free;
			for (var right : dev.telreren.claim.ClaimPermission.values()) {
				forced = forced.changePermission(right, mode);
			}
			for (var rule : dev.telreren.claim.ClaimRule.values()) {
				forced = forced.change(rule,
					new dev.telreren.claim.ClaimServerRules.Setting(rule.defaultValue(), mode));
			}
			// Each tab is paired with each listed category, and the screen is switched between
			// forced and free on every pair, which tests a live release without reopening the
			// screen.
			for (var tab : java.util.List.of("rules", "rights", "groups", "people")) {
				click(screen, tab);
				for (var category : java.util.List.of("building", "use", "animals", "environment",
					"access", "technology")) {
					category(screen, category);
					screen.applyServerRules(forced);
					check(keys(screen).isEmpty(), "All forced settings must disappear from every user section: "
						+ tab + " " + category + " " + mode);
					screen.applyServerRules(free);
					// The expected count after release comes from the enums. On the rules tab it
					// counts the ClaimRule entries in the category. On the other tabs it counts
					// the ClaimPermission entries in the category except PVP, since user tabs show
					// PvP only as an area rule.
					long expected = tab.equals("rules")
						? java.util.Arrays.stream(dev.telreren.claim.ClaimRule.values())
							.filter(rule -> rule.category().equals(category)).count()
						: java.util.Arrays.stream(dev.telreren.claim.ClaimPermission.values())
							.filter(right -> right != dev.telreren.claim.ClaimPermission.PVP
								&& right.category().equals(category)).count();
					check(categoryKeys(screen, category).size() == expected,
						"Admin release must restore every available setting: " + tab + " " + category);
				}
			}
			// Fixing only the PVP rule must remove the pvp key from every tab, the rights-based
			// tabs included, while other animal settings stay listed.
			var pvpOnly = free.change(dev.telreren.claim.ClaimRule.PVP,
				new dev.telreren.claim.ClaimServerRules.Setting(false, mode));
			for (var tab : java.util.List.of("rules", "rights", "groups", "people")) {
				click(screen, tab);
				category(screen, "animals");
				screen.applyServerRules(pvpOnly);
				check(!keys(screen).contains("pvp") && !keys(screen).isEmpty(),
					"PvP lock must hide both paths while preserving unrelated rules");
			}
		}
		// With a null area the screen acts as the admin editor. There pvp must appear once, among
		// the area rules, and not again under rights.
		var admin = new ClaimPolicyScreen(null, null);
		admin.init(width, height);
		reply(admin, true, 0);
		category(admin, "animals");
		check(keys(admin).contains("pvp"), "Admin PvP belongs in the area rules");
		click(admin, "rights");
		category(admin, "animals");
		check(!keys(admin).contains("pvp"), "Admin must have only one PvP control");
		ClaimClientState.applyServerRules(dev.telreren.claim.ClaimServerRules.EMPTY);
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_ALL_RULES_UI_PASSED: 57 action rights and 31 area rules hidden in both server modes, live release, linked PvP and one admin control at {}x{}",
			width, height);
	}

	/**
	 * Follows the serverOverview button through its states: no snapshot yet, a fixed rule, only
	 * editable defaults, forced permissions under an unrelated search, a resize, addon locks with
	 * and without a catalog entry, and the final release.
	 */
	private static void checkServerOverviewVisibility(int width, int height)
		throws ReflectiveOperationException {
		var emptyCatalog = new dev.telreren.network.ClaimAddonCatalogPayload(java.util.List.of());
		// Starts from an empty addon catalog so that addon settings cannot affect the first
		// visibility checks.
		ClaimClientState.applyAddonCatalog(emptyCatalog);
		var screen = new ClaimPolicyScreen(null, area());
		screen.init(width, height);
		check(!((Button) field(screen, "serverOverview")).visible,
			"No server-rules shortcut before the snapshot arrives");
		reply(screen, true, 0);
		check(((Button) field(screen, "serverOverview")).visible,
			"A fixed area rule makes server rules available");
		var defaults = dev.telreren.claim.ClaimServerRules.factoryDefaults();
		// factoryDefaults has nothing fixed, so the button must be both hidden and inactive. An
		// inactive-only button would still take space in the layout.
		screen.applyServerRules(defaults);
		check(!((Button) field(screen, "serverOverview")).visible
			&& !((Button) field(screen, "serverOverview")).active,
			"Default values alone do not produce a server-rules shortcut");
		// RAIDS with OWNER mode is an admin default that owners can still edit, so it must not
		// count as a fixed policy.
		screen.applyServerRules(defaults.change(dev.telreren.claim.ClaimRule.RAIDS,
			new dev.telreren.claim.ClaimServerRules.Setting(
				true, dev.telreren.claim.ClaimServerRules.Mode.OWNER)));
		check(!((Button) field(screen, "serverOverview")).visible,
			"An editable admin default is not a fixed policy");
		((EditBox) field(screen, "search")).setValue("zzzz-no-match");
		click(screen, "groups");
		screen.applyServerRules(defaults.changePermission(dev.telreren.claim.ClaimPermission.PLACE,
			dev.telreren.claim.ClaimServerRules.Mode.ALLOW));
		check(((Button) field(screen, "serverOverview")).visible,
			"Forced permissions remain accessible regardless of tab, category or search");
		screen.applyServerRules(defaults);
		screen.resize(width, height);
		check(!((Button) field(screen, "serverOverview")).visible,
			"Resize preserves the hidden button for released policies");
		reply(screen, true, 0);
		var fixture = ClaimAddonFixtures.HAND;
		// Locks the HAND addon while the catalog is empty. Since the client has no definition for
		// it, showing the shortcut would lead to an empty server-rules view.
		var addonRule = defaults.changeAddon(fixture,
			new dev.telreren.claim.ClaimServerRules.Setting(
				false, dev.telreren.claim.ClaimServerRules.Mode.DENY));
		screen.applyServerRules(addonRule);
		check(!((Button) field(screen, "serverOverview")).visible,
			"Dormant missing addons must not create an empty server-rules view");
		// Each catalog swap is followed by catalogChanged on the screen, and the finally block
		// resets the catalog to empty even when a check fails.
		try {
			ClaimClientState.applyAddonCatalog(new dev.telreren.network.ClaimAddonCatalogPayload(
				java.util.List.of(fixture)));
			screen.catalogChanged();
			check(((Button) field(screen, "serverOverview")).visible,
				"Registered addon locks expose the server-rules shortcut");
			ClaimClientState.applyAddonCatalog(emptyCatalog);
			screen.catalogChanged();
			check(!((Button) field(screen, "serverOverview")).visible,
				"Removing the last locked addon hides the shortcut");
			screen.applyServerRules(defaults.changePermission(
				dev.telreren.claim.ClaimPermission.PLACE,
				dev.telreren.claim.ClaimServerRules.Mode.DENY));
			check(((Button) field(screen, "serverOverview")).visible,
				"Live locks restore the shortcut");
			screen.applyServerRules(defaults);
			check(!((Button) field(screen, "serverOverview")).visible,
				"Releasing the final lock hides the shortcut immediately");
		} finally {
			ClaimClientState.applyAddonCatalog(emptyCatalog);
		}
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_SERVER_OVERVIEW_VISIBILITY_PASSED at {}x{}", width, height);
	}

	/**
	 * Covers category visibility and spacing, search (case, words, cross-category, empty results,
	 * survival across resize), the two-state toggle of a rule, group rights search and the
	 * read-only server overview.
	 */
	private static void checkEditorUsability(int width, int height) throws ReflectiveOperationException {
		var screen = new ClaimPolicyScreen(null, area());
		screen.init(width, height);
		reply(screen, true, 0);
		// The categories array is indexed in a fixed order. Indices 0 and 1 must be hidden on the
		// default tab, and later checks use index 3, index 5 and (in checkAddonEditor) index 6.
		var categories = (Button[]) field(screen, "categories");
		check(!categories[0].visible && !categories[1].visible,
			"Area rules must hide empty Building and Interaction categories");
		// Consecutive visible category buttons must be exactly 30 units apart, which shows that
		// hidden ones leave no gap.
		int previousY = -1;
		for (var category : categories) {
			if (category.visible) {
				if (previousY >= 0) {
					check(category.getY() - previousY == 30, "Visible categories must close gaps");
				}
				previousY = category.getY();
			}
		}
		var search = (EditBox) field(screen, "search");
		search.setValue("PISTON");
		// Upper-case input must still find exactly one key, and the search must also clear the
		// page field back to 0.
		check(keys(screen).equals(java.util.List.of("piston_crossing")),
			"Search must find rights outside the selected category, without case sensitivity");
		check(categories[5].visible && !categories[3].visible && (int) field(screen, "page") == 0,
			"Search must hide unmatched categories and reset pagination");
		screen.resize(width, height);
		reply(screen, true, 0);
		check(((EditBox) field(screen, "search")).getValue().equals("PISTON")
			&& keys(screen).contains("piston_crossing"), "Search must survive resize and replies");
		search = (EditBox) field(screen, "search");
		search.setValue("zzzz-no-match");
		check(keys(screen).isEmpty() && java.util.Arrays.stream((Button[]) field(screen, "categories"))
			.noneMatch(category -> category.visible), "No results must hide all empty categories");
		// Two words must both match the same key, so "natural hostile" finds natural_hostile and
		// nothing else.
		search.setValue("natural hostile");
		check(keys(screen).equals(java.util.List.of("natural_hostile")),
			"Search should match multiple words and stable rule names");
		var state = ClaimPolicyScreen.class.getDeclaredMethod("state", String.class);
		state.setAccessible(true);
		check(((net.minecraft.network.chat.Component) state.invoke(screen, "natural_hostile"))
			.getString().equals(net.minecraft.network.chat.Component.translatable(
				"better_claim.settings.allow").getString()), "Default-allowed rule must simply display Allowed");
		// change(int) acts on the row index, so displayedKeys[0] is overwritten first to point row
		// 0 at natural_hostile. The first change sends "false" for a rule that defaults to
		// allowed, and after a snapshot that stores false, the next change sends "true" with no
		// inherit state in between.
		var change = ClaimPolicyScreen.class.getDeclaredMethod("change", int.class);
		change.setAccessible(true);
		((String[]) field(screen, "displayedKeys"))[0] = "natural_hostile";
		change.invoke(screen, 0);
		check(((dev.telreren.network.ClaimPolicyActionPayload) field(screen, "pendingRequest")).value()
			.equals("false"), "First click on a default-allowed rule must deny it");
		screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
			(int) field(screen, "requestId"), "updated", true, true, 0,
			dev.telreren.claim.ClaimPermission.defaultMemberRights(),
			POLICY.rule("natural_hostile", false), rules()));
		((String[]) field(screen, "displayedKeys"))[0] = "natural_hostile";
		change.invoke(screen, 0);
		check(((dev.telreren.network.ClaimPolicyActionPayload) field(screen, "pendingRequest")).value()
			.equals("true"), "Second click must allow again without an Inherit step");
		// Answering with POLICY puts natural_hostile back before the group tab is tested.
		reply(screen, true, 0);

		search.setValue("");
		click(screen, "groups");
		search.setValue("place");
		int row = keys(screen).indexOf("place");
		check(row >= 0, "Group rights must also be searchable");
		check(((net.minecraft.network.chat.Component) state.invoke(screen, "place")).getString()
			.equals(net.minecraft.network.chat.Component.translatable("better_claim.settings.allow").getString()),
			"Explicit group allow must remain visible");
		// The editor is installed as the game's screen here because the server-overview click
		// replaces the current screen, and onClose of the read-only screen must return to this
		// editor.
		var game = net.minecraft.client.Minecraft.getInstance();
		game.gui.setScreen(screen);
		screen.resize(width, height);
		reply(screen, true, 0);
		click(screen, "server_overview");
		var readonly = (ClaimPolicyScreen) game.gui.screen();
		readonly.resize(width, height);
		reply(readonly, true, 0);
		// Only PLACE is forced, so the read-only overview must list place and leave out break,
		// which is still editable.
		var forced = rules().changePermission(dev.telreren.claim.ClaimPermission.PLACE,
			dev.telreren.claim.ClaimServerRules.Mode.DENY);
		readonly.applyServerRules(forced);
		click(readonly, "rights");
		check((boolean) field(readonly, "serverView") && keys(readonly).contains("place")
			&& !keys(readonly).contains("break"), "Server overview must list only fixed rules");
		// A change on a read-only row must not send a request, so requestId must be unchanged
		// afterwards.
		int request = (int) field(readonly, "requestId");
		((String[]) field(readonly, "displayedKeys"))[0] = keys(readonly).getFirst();
		change.invoke(readonly, 0);
		check((int) field(readonly, "requestId") == request, "Read-only rows must never send changes");
		readonly.onClose();
		check(game.gui.screen() == screen && ((EditBox) field(screen, "search")).getValue().equals("place"),
			"Returning from server rules must preserve the search");
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_SEARCH_UI_PASSED: hidden categories, translated/cross-category search, empty results, resize, binary toggles and read-only server overview at {}x{}",
			width, height);
	}

	/**
	 * Layout in canvas units, which must come out the same at every window size. 38 + 174 = 212,
	 * so the reset button's right edge lines up with the group remove button, whose right edge
	 * must also be at 212.
	 */
	private static void checkActionLayout(int width, int height) throws ReflectiveOperationException {
		var screen = new ClaimPolicyScreen(null, area());
		screen.init(width, height);
		reply(screen, true, 0);
		for (var tab : java.util.List.of("rules", "rights")) {
			click(screen, tab);
			Button reset = (Button) field(screen, "reset");
			check(reset.getX() == 38 && reset.getWidth() == 174 && reset.getY() > 440,
				"Reset belongs below the description in the left column");
		}
		click(screen, "people");
		Button remove = (Button) field(screen, "remove");
		// On the people tab the remove button must share x and width with both add and membership.
		for (String other : java.util.List.of("add", "membership")) {
			Button button = (Button) field(screen, other);
			check(remove.getX() == button.getX() && remove.getWidth() == button.getWidth(),
				"Personal removal must align with Add and Assign groups");
		}
		click(screen, "groups");
		Button rename = (Button) field(screen, "rename");
		check(rename.getX() + rename.getWidth() < remove.getX()
			&& remove.getX() + remove.getWidth() == 212, "Group rename and removal must remain separate side-by-side controls");
	}

	/**
	 * Runs the builders member list: listing, selection, search, adding a player, the reply after
	 * adding, resize, removal, going back to rights with the name draft intact, the person heading
	 * and revoked rights.
	 */
	private static void checkGroupMembers(int width, int height) throws ReflectiveOperationException {
		var screen = new ClaimPolicyScreen(null, area(), ClaimPolicyScreen.Tab.GROUPS);
		screen.init(width, height);
		reply(screen, true, 0);
		// Renders before reading rows or keys, and again after each change, so the checks see the
		// screen as last drawn.
		renderAt(screen, 0, 0);
		((EditBox) field(screen, "name")).setValue("Keep group draft");
		press(screen, "membership");
		renderAt(screen, 0, 0);
		// Only the person "user" belongs to builders in POLICY, so the member list holds exactly
		// that id.
		check(keys(screen).equals(java.util.List.of("user")),
			"Group members list shows the assigned player directly");
		check(!((Button) field(screen, "rename")).visible
			&& !((Button) field(screen, "clearOverride")).visible,
			"Member management must hide group rename and permission controls");
		check(!((Button) field(screen, "remove")).active,
			"Removing a member requires selecting them first");
		var rows = (Button[]) field(screen, "rows");
		clickRow(screen, rows[0]);
		renderAt(screen, 0, 0);
		check(((Button) field(screen, "remove")).active
			&& field(screen, "selectedMember").equals("user"),
			"Member selection enables explicit removal");
		// Clicking a member row must only select it. The last request must still be the GET that
		// fetched the snapshot.
		Object before = field(screen, "pendingRequest");
		check(((dev.telreren.network.ClaimPolicyActionPayload) before).action()
			== dev.telreren.network.ClaimPolicyActionPayload.Action.GET,
			"Selecting a member must not remove them");
		((EditBox) field(screen, "search")).setValue("Nobody");
		renderAt(screen, 0, 0);
		check(keys(screen).isEmpty(),
			"Member search can produce a clean empty list without interpreting player IDs as rights");
		((EditBox) field(screen, "name")).setValue("Steve");
		renderAt(screen, 0, 0);
		press(screen, "add");
		var request = (dev.telreren.network.ClaimPolicyActionPayload) field(screen, "pendingRequest");
		// Adding from the group view must send one ADD_GROUP_PLAYER request with the group id as
		// subject and the typed name as value.
		check(request.action() == dev.telreren.network.ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER
			&& request.subject().equals("builders") && request.value().equals("Steve"),
			"Add from a group is one direct group request");
		// The acknowledgement adds a person with id "steve" in both builders and friends, and
		// answers with the add request's own id so that the screen accepts it.
		var people = new java.util.ArrayList<>(POLICY.people());
		people.add(new dev.telreren.claim.ClaimPolicy.Person("steve", "Steve",
			java.util.List.of("builders", "friends"), java.util.Map.of()));
		screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(request.requestId(),
			"updated", true, true, 0, dev.telreren.claim.ClaimPermission.defaultMemberRights(),
			POLICY.withPeople(people), rules()));
		renderAt(screen, 0, 0);
		// After a successful add, the new member must be listed even though "Nobody" was still in
		// the search box, must be selected, and the name box must be empty.
		check(keys(screen).equals(java.util.List.of("user", "steve"))
			&& field(screen, "selectedMember").equals("steve")
			&& ((EditBox) field(screen, "name")).getValue().isEmpty(),
			"Successful addition reveals and selects the new member, even after filtering");
		screen.resize(width, height);
		replyWithPolicy(screen, POLICY.withPeople(people));
		renderAt(screen, 0, 0);
		check((boolean) field(screen, "memberships") && field(screen, "selectedMember").equals("steve"),
			"Membership view and selection survive resize");
		press(screen, "remove");
		request = (dev.telreren.network.ClaimPolicyActionPayload) field(screen, "pendingRequest");
		// Removal targets only the group being viewed. Although steve is also in friends, the
		// request names builders as key and sends "false" as value.
		check(request.action() == dev.telreren.network.ClaimPolicyActionPayload.Action.GROUP_MEMBER
			&& request.subject().equals("steve") && request.key().equals("builders")
			&& request.value().equals("false"), "Remove targets only the selected player's current group");
		replyWithPolicy(screen, POLICY.withPeople(people));
		press(screen, "membership");
		renderAt(screen, 0, 0);
		check(((EditBox) field(screen, "name")).getValue().equals("Keep group draft"),
			"Returning to group rights restores the separate group-name draft");
		click(screen, "people");
		renderAt(screen, 0, 0);
		// The people tab heading lists the selected person's groups by their display names, here
		// Builders.
		check(((Button) field(screen, "scope")).getMessage().getString().contains("Builders"),
			"The person's groups are visible directly in their heading");
		click(screen, "groups");
		renderAt(screen, 0, 0);
		// The member view is reopened and then a non-editable reply arrives, so both add and
		// remove must turn inactive.
		press(screen, "membership");
		reply(screen, false, 0);
		renderAt(screen, 0, 0);
		check(!((Button) field(screen, "add")).active && !((Button) field(screen, "remove")).active,
			"Revoked rights disable member mutations");
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_GROUP_MEMBERS_UI_PASSED at {}x{}", width, height);
	}

	/**
	 * Like reply with offset 0 and editable true, but with a policy chosen by the caller, used
	 * when the member list must keep the added person.
	 */
	private static void replyWithPolicy(ClaimPolicyScreen screen, dev.telreren.claim.ClaimPolicy policy)
		throws ReflectiveOperationException {
		screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
			(int) field(screen, "requestId"), "ok", true, true, 0,
			dev.telreren.claim.ClaimPermission.defaultMemberRights(), policy, rules()));
	}

	/**
	 * x and y are canvas coordinates, and are scaled and rounded to whole window pixels. Moving
	 * the mouse first and then extracting a render state with those same coordinates updates
	 * hover-driven state such as the explained row.
	 */
	private static void renderAt(ClaimPolicyScreen screen, int x, int y) {
		int mx = Math.round(x * screen.uiScale()), my = Math.round(y * screen.uiScale());
		screen.mouseMoved(mx, my);
		var graphics = new net.minecraft.client.gui.GuiGraphicsExtractor(
			net.minecraft.client.Minecraft.getInstance(),
			new net.minecraft.client.renderer.state.gui.GuiRenderState(), mx, my);
		screen.extractRenderState(graphics, mx, my, 0);
	}

	/**
	 * Clicks 8 units in from the row's top-left corner, which lands inside the row whatever its
	 * width.
	 */
	private static void clickRow(ClaimPolicyScreen screen, Button row) {
		var event = new net.minecraft.client.input.MouseButtonEvent(
			(row.getX() + 8) * screen.uiScale(), (row.getY() + 8) * screen.uiScale(),
			new net.minecraft.client.input.MouseButtonInfo(1, 0));
		check(screen.mouseClicked(event, false), "Rule click must reach the row");
		screen.mouseReleased(event);
	}

	// Hovering a row must drive the description, while a clicked row keeps its focus; with keyboard
	// input and no hovered row, the focused row is explained instead.
	private static void checkHoverExplanation(int width, int height) throws ReflectiveOperationException {
		var game = net.minecraft.client.Minecraft.getInstance();
		// The last input type is global game state, so it is saved and put back in finally.
		var previousInput = game.getLastInputType();
		try {
			game.setLastInputType(net.minecraft.client.InputType.MOUSE);
			var screen = new ClaimPolicyScreen(null, area(), ClaimPolicyScreen.Tab.RIGHTS);
			screen.init(width, height);
			reply(screen, true, 0);
			category(screen, "use");
			var rows = (Button[]) field(screen, "rows");
			// Indices of the doors, containers and interact rows in the use category, taken from
			// keys so the check does not depend on their order.
			int doors = keys(screen).indexOf("doors");
			int containers = keys(screen).indexOf("containers");
			int interact = keys(screen).indexOf("interact");
			renderAt(screen, rows[doors].getX() + 8, rows[doors].getY() + 8);
			clickRow(screen, rows[doors]);
			check(rows[doors].isFocused(), "Click must reproduce the retained door focus");
			Object pending = field(screen, "pendingRequest");
			// Hovers over rows in an order that goes back and forth around the focused doors row,
			// including a fixed row 5. The explained row must follow the hover each time, without
			// a new request and without moving focus.
			for (int hovered : new int[] { containers, interact, 5, doors, containers }) {
				renderAt(screen, rows[hovered].getX() + 8, rows[hovered].getY() + 8);
				check((int) field(screen, "explained") == hovered,
					"Description must follow hover, regardless of focused row order");
				check(field(screen, "pendingRequest") == pending && rows[doors].isFocused(),
					"Reading descriptions must not change rights or focus");
			}
			// At 0,0 the pointer is outside the list. The last hovered row, containers, must stay
			// explained instead of going back to the clicked doors row.
			renderAt(screen, 0, 0);
			check((int) field(screen, "explained") == containers,
				"Mouse leaving the list must not restore stale clicked focus");
			game.setLastInputType(net.minecraft.client.InputType.KEYBOARD_TAB);
			renderAt(screen, 0, 0);
			check((int) field(screen, "explained") == doors,
				"Keyboard focus must still explain its row when no row is hovered");
			((EditBox) field(screen, "search")).setValue("containers");
			renderAt(screen, 0, 0);
			check((int) field(screen, "explained") == 0 && !rows[doors].visible,
				"Filtered-out focus must not override visible search results");
		} finally {
			game.setLastInputType(previousInput);
		}
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_HOVER_HELP_PASSED: clicked Doors, hovered Containers/Use/other rows, pending save, keyboard and hidden focus at {}x{}",
			width, height);
	}

	// Exercise every tab with every visible row as both the last clicked and hovered control.
	private static void checkExplanationAfterSave(int width, int height)
		throws ReflectiveOperationException {
		var game = net.minecraft.client.Minecraft.getInstance();
		var previousInput = game.getLastInputType();
		try {
			game.setLastInputType(net.minecraft.client.InputType.MOUSE);
			// Runs each Tab constant, using the environment category for RULES and use for the
			// other tabs.
			for (var tab : ClaimPolicyScreen.Tab.values()) {
				var screen = new ClaimPolicyScreen(null, area(), tab);
				screen.init(width, height);
				reply(screen, true, 0);
				category(screen, tab == ClaimPolicyScreen.Tab.RULES ? "environment" : "use");
				var rows = (Button[]) field(screen, "rows");
				renderAt(screen, 0, 0);
				// Each row is clicked once. Each click must start a save (waiting is true), and
				// that pending request stays the same through the hovers and drag that follow.
				for (int clicked = 0; clicked < rows.length; clicked++) {
					clickRow(screen, rows[clicked]);
					check((boolean) field(screen, "waiting"),
						"Each test click must start a save: " + tab);
					Object pending = field(screen, "pendingRequest");
					for (int hovered = rows.length - 1; hovered >= 0; hovered--) {
						// mouseMoved alone must update explained, before any render. The render
						// afterwards must keep the hover and leave focus on the clicked row.
						screen.mouseMoved(
							(rows[hovered].getX() + 8) * screen.uiScale(),
							(rows[hovered].getY() + 8) * screen.uiScale());
						check((int) field(screen, "explained") == hovered,
							"Movement must update help immediately after any click: " + tab);
						renderAt(screen, rows[hovered].getX() + 8, rows[hovered].getY() + 8);
						check((int) field(screen, "explained") == hovered
								&& rows[clicked].isFocused(),
							"Rendering must prioritize hover over retained click focus: " + tab);
					}
					// Drag to a different row while the save is still pending; the help must follow
					// the pointer without sending another change.
					int target = (clicked + 3) % rows.length;
					var drag = new net.minecraft.client.input.MouseButtonEvent(
						(rows[target].getX() + 8) * screen.uiScale(),
						(rows[target].getY() + 8) * screen.uiScale(),
						new net.minecraft.client.input.MouseButtonInfo(1, 0));
					screen.mouseDragged(drag, 0, 1);
					check((int) field(screen, "explained") == target
							&& field(screen, "pendingRequest") == pending,
						"Dragging must update help without changing settings: " + tab);

					var before = (dev.telreren.network.ClaimPolicySnapshotPayload)
						field(screen, "snapshot");
					var action = (dev.telreren.network.ClaimPolicyActionPayload) pending;
					// Builds the policy the server would store. RULES and RIGHTS rows write the
					// action's key and value back, while GROUPS and PEOPLE keep the previous
					// policy. The reply uses the action's requestId so the screen accepts it.
					var policy = switch (tab) {
						case RULES -> before.policy().rule(action.key(),
							Boolean.parseBoolean(action.value()));
						case RIGHTS -> before.policy().base(false, action.key(),
							Boolean.parseBoolean(action.value()));
						default -> before.policy();
					};
					screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
						action.requestId(), "updated", true, true, before.visitorRights(),
						before.memberRights(), policy, before.serverRules()));
					renderAt(screen, 0, 0);
					check((int) field(screen, "explained") == target,
						"Save acknowledgement must preserve the last explanation: " + tab);
					// Re-applying the unchanged server rules must not reset the explanation chosen
					// by the drag.
					screen.applyServerRules(before.serverRules());
					check((int) field(screen, "explained") == target,
						"Server refresh must preserve the explanation: " + tab);
				}

				renderAt(screen, rows[4].getX() + 8, rows[4].getY() + 8);
				String described = keys(screen).get(4);
				// Forcing EXPLOSION_BLOCKS on the rules tab, or INTERACT elsewhere, removes a row
				// from the list. The explained index must then point at the same key that row 4
				// had before.
				var forced = tab == ClaimPolicyScreen.Tab.RULES
					? rules().change(dev.telreren.claim.ClaimRule.EXPLOSION_BLOCKS,
						new dev.telreren.claim.ClaimServerRules.Setting(
							false, dev.telreren.claim.ClaimServerRules.Mode.DENY))
					: rules().changePermission(dev.telreren.claim.ClaimPermission.INTERACT,
						dev.telreren.claim.ClaimServerRules.Mode.DENY);
				screen.applyServerRules(forced);
				check(keys(screen).get((int) field(screen, "explained")).equals(described),
					"Help must track its rule when preceding rows disappear: " + tab);
			}
		} finally {
			game.setLastInputType(previousInput);
		}
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_SAVE_HELP_PASSED: all four tabs, every visible click/hover combination, movement/drag, save replies and server refresh at {}x{}",
			width, height);
	}

	/**
	 * Wrapper screen for preview. init builds an inner policy editor, clicks one row and hovers
	 * another, and each frame draws the inner editor with the mouse fixed on the hovered row,
	 * ignoring where the real pointer is.
	 */
	private static final class HoverExplanationPreview extends net.minecraft.client.gui.screens.Screen {
		private final boolean areaRules;
		private ClaimPolicyScreen content;
		private Button target;

		HoverExplanationPreview(boolean areaRules) {
			super(net.minecraft.network.chat.Component.literal("Rule description preview"));
			this.areaRules = areaRules;
		}

		@Override
		protected void init() {
			try {
				net.minecraft.client.Minecraft.getInstance().setLastInputType(
					net.minecraft.client.InputType.MOUSE);
				content = new ClaimPolicyScreen(null, area(),
					areaRules ? ClaimPolicyScreen.Tab.RULES : ClaimPolicyScreen.Tab.RIGHTS);
				content.init(width, height);
				reply(content, true, 0);
				category(content, areaRules ? "environment" : "use");
				var rows = (Button[]) field(content, "rows");
				var clicked = rows[keys(content).indexOf(areaRules ? "explosion_players" : "doors")];
				renderAt(content, clicked.getX() + 8, clicked.getY() + 8);
				clickRow(content, clicked);
				target = rows[keys(content).indexOf(areaRules ? "natural_hostile" : "containers")];
				renderAt(content, target.getX() + 8, target.getY() + 8);
				reply(content, true, 0);
			} catch (ReflectiveOperationException e) {
				// init cannot throw checked exceptions, so reflection failures are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor g, int mx, int my, float tick) {
			content.extractRenderState(g, Math.round((target.getX() + 8) * content.uiScale()),
				Math.round((target.getY() + 8) * content.uiScale()), tick);
		}
	}

	/**
	 * Answers a reset confirmation screen. Unlike reply, the editable and owner flags are set
	 * separately and the status is chosen by the caller.
	 */
	private static void resetReply(ClaimPolicyResetScreen screen, boolean editable, boolean owner,
		String status, int offset) throws ReflectiveOperationException {
		screen.apply(new dev.telreren.network.ClaimPolicySnapshotPayload(
			(int) field(screen, "requestId") + offset, status, editable, owner, 0,
			dev.telreren.claim.ClaimPermission.defaultMemberRights(), POLICY, rules()));
	}

	/**
	 * For each tab, checks that addon settings from the server catalog are listed, translated,
	 * clickable with the right action, searchable by full id, and hidden or shown live by locks
	 * and catalog changes. It then checks the admin and read-only views and disconnect.
	 */
	private static void checkAddonEditor(int width, int height) throws ReflectiveOperationException {
		var definitions = ClaimAddonFixtures.definitions();
		var hand = ClaimAddonFixtures.HAND;
		var areaRule = ClaimAddonFixtures.AREA;
		var empty = new dev.telreren.network.ClaimAddonCatalogPayload(java.util.List.of());
		var game = net.minecraft.client.Minecraft.getInstance();
		try {
			ClaimClientState.applyAddonCatalog(new dev.telreren.network.ClaimAddonCatalogPayload(definitions));
			for (var tab : ClaimPolicyScreen.Tab.values()) {
				var screen = new ClaimPolicyScreen(null, area(), tab);
				screen.init(width, height);
				reply(screen, true, 0);
				category(screen, "addons");
				renderAt(screen, 0, 0);
				// The rules tab lists the AREA fixture and the other tabs list HAND, so key
				// selects the addon expected on this tab.
				String key = tab == ClaimPolicyScreen.Tab.RULES ? areaRule.key() : hand.key();
				check(keys(screen).contains(key), "Server addon metadata must populate every applicable editor: " + tab);
				var rows = (Button[]) field(screen, "rows");
				int slot = keys(screen).indexOf(key);
				// The row label must contain the addon name in the game's current language code.
				String name = (tab == ClaimPolicyScreen.Tab.RULES ? areaRule : hand).name()
					.in(game.options.languageCode);
				check(rows[slot].getMessage().getString().contains(name), "Addon rows must use the current language");
				clickRow(screen, rows[slot]);
				var packet = (dev.telreren.network.ClaimPolicyActionPayload) field(screen, "pendingRequest");
				check(packet.key().equals(key), "Click must send the namespaced setting ID");
				var action = packet.action();
				// A switch expression on an enum with no default only compiles if it covers every
				// constant, so this mapping needs Tab to have exactly these four values.
				check(action == switch (tab) {
					case RULES -> dev.telreren.network.ClaimPolicyActionPayload.Action.RULE;
					case RIGHTS -> dev.telreren.network.ClaimPolicyActionPayload.Action.BASE_RIGHT;
					case GROUPS -> dev.telreren.network.ClaimPolicyActionPayload.Action.GROUP_RIGHT;
					case PEOPLE -> dev.telreren.network.ClaimPolicyActionPayload.Action.PERSON_RIGHT;
				}, "Addon click must use its selected scope");
				reply(screen, true, 0);
				var search = (EditBox) field(screen, "search");
				search.setValue(key);
				check(keys(screen).equals(java.util.List.of(key)), "Search must match full addon ID");
				search.setValue("");
				var locked = rules();
				// Locks every fixture definition in DENY mode. The addons category, at index 6 in
				// categories, must then be empty and hidden.
				for (var definition : definitions) {
					locked = locked.changeAddon(definition, new dev.telreren.claim.ClaimServerRules.Setting(
						false, dev.telreren.claim.ClaimServerRules.Mode.DENY));
				}
				screen.applyServerRules(locked);
				renderAt(screen, 0, 0);
				check(categoryKeys(screen, "addons").isEmpty()
					&& !((Button[]) field(screen, "categories"))[6].visible,
					"Server locks must hide all addon controls and the empty category: " + tab);
				screen.applyServerRules(rules());
				// The addons category is selected again before checking that the unlocked key has
				// come back.
				category(screen, "addons");
				renderAt(screen, 0, 0);
				check(keys(screen).contains(key), "Unlock must restore addon controls live");
				// Emptying the catalog must clear addon rows the screen had already built. The
				// full catalog is installed again for the next tab.
				ClaimClientState.applyAddonCatalog(empty);
				screen.catalogChanged();
				renderAt(screen, 0, 0);
				check(categoryKeys(screen, "addons").isEmpty(), "Removed addon catalog must invalidate cached rows");
				ClaimClientState.applyAddonCatalog(new dev.telreren.network.ClaimAddonCatalogPayload(definitions));
			}
			var admin = new ClaimPolicyScreen(null, null, ClaimPolicyScreen.Tab.RIGHTS);
			admin.init(width, height);
			reply(admin, true, 0);
			category(admin, "addons");
			renderAt(admin, 0, 0);
			// In the admin editor the first addon row is HAND. Clicking it sends ADMIN_PERMISSION
			// with the next server mode, "ALLOW", as subject.
			clickRow(admin, ((Button[]) field(admin, "rows"))[0]);
			var change = (dev.telreren.network.ClaimPolicyActionPayload) field(admin, "pendingRequest");
			check(change.action() == dev.telreren.network.ClaimPolicyActionPayload.Action.ADMIN_PERMISSION
				&& change.key().equals(hand.key()) && change.subject().equals("ALLOW"),
				"Admin addon controls must cycle the server mode");

			var screen = new ClaimPolicyScreen(null, area());
			game.gui.setScreen(screen);
			screen.resize(width, height);
			reply(screen, true, 0);
			click(screen, "server_overview");
			var readonly = (ClaimPolicyScreen) game.gui.screen();
			readonly.resize(width, height);
			reply(readonly, true, 0);
			click(readonly, "rights");
			readonly.applyServerRules(rules().changeAddon(hand,
				new dev.telreren.claim.ClaimServerRules.Setting(
					false, dev.telreren.claim.ClaimServerRules.Mode.DENY)));
			category(readonly, "addons");
			renderAt(readonly, 0, 0);
			// The read-only overview must show the locked HAND addon as its only row, and that row
			// must be inactive.
			check(keys(readonly).equals(java.util.List.of(hand.key()))
				&& !((Button[]) field(readonly, "rows"))[0].active,
				"Fixed addon policy must remain readable under Server policies");
			// clear stands for a disconnect and must also drop the addon settings from the
			// catalog.
			ClaimClientState.clear();
			check(ClaimClientState.addonSettings().isEmpty(),
				"Disconnect must discard previous server's addon catalog");
		} finally {
			ClaimClientState.applyAddonCatalog(empty);
		}
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_ADDON_UI_PASSED: server catalog, translations, all scopes, search, live locks/unlock, admin, readonly and disconnect at {}x{}",
			width, height);
	}

	/**
	 * Presses a button found by field name. Unlike click, it ignores whether mouseClicked handled
	 * the event, so it can also press inactive buttons when a check expects nothing to happen.
	 */
	private static void press(ScaledClaimScreen screen, String name) throws ReflectiveOperationException {
		var button = (Button) field(screen, name);
		float scale = screen.uiScale();
		var event = new net.minecraft.client.input.MouseButtonEvent(
			(button.getX() + button.getWidth() / 2.0) * scale,
			(button.getY() + button.getHeight() / 2.0) * scale,
			new net.minecraft.client.input.MouseButtonInfo(1, 0));
		screen.mouseClicked(event, false);
		screen.mouseReleased(event);
	}

	/**
	 * Covers the reset confirmation flow: opening, authorization, stale replies, scope choice
	 * across resize, cancel, confirmed reset, duplicate clicks, manager and revoked rights, and
	 * admin factory reset with frame bounds.
	 */
	private static void checkReset(int width, int height) throws ReflectiveOperationException {
		var game = net.minecraft.client.Minecraft.getInstance();
		var editor = new ClaimPolicyScreen(null, area());
		game.gui.setScreen(editor);
		editor.resize(width, height);
		reply(editor, true, 0);
		((EditBox) field(editor, "search")).setValue("raids");
		((EditBox) field(editor, "name")).setValue("Draft group");
		click(editor, "reset");
		check(game.gui.screen() instanceof ClaimPolicyResetScreen, "Reset must open confirmation first");
		var reset = (ClaimPolicyResetScreen) game.gui.screen();
		reset.resize(width, height);
		// Opening the confirmation must only send a GET, and confirm stays inactive until a reply
		// authorizes it.
		check(((dev.telreren.network.ClaimPolicyActionPayload) field(reset, "pendingRequest")).action()
			== dev.telreren.network.ClaimPolicyActionPayload.Action.GET, "Opening confirmation must only read policy");
		check(!((Button) field(reset, "confirm")).active, "Confirm waits for server authorization");
		resetReply(reset, true, true, "ok", -1);
		check(field(reset, "snapshot") == null, "Stale confirmation replies must be ignored");
		resetReply(reset, true, true, "ok", 0);
		check(!(boolean) field(reset, "groups") && !(boolean) field(reset, "people"),
			"Optional reset scopes must start unchecked");
		// Only the group scope is turned on. A resize and a fresh reply must keep it on and leave
		// the person scope off.
		press(reset, "groupButton");
		reset.resize(width, height);
		resetReply(reset, true, true, "ok", 0);
		check((boolean) field(reset, "groups") && !(boolean) field(reset, "people"),
			"Chosen scope must survive resize independently");
		click(reset, "reset_cancel");
		// Cancel must return to the same editor object, with the last request still the GET.
		check(game.gui.screen() == editor && ((dev.telreren.network.ClaimPolicyActionPayload) field(reset, "pendingRequest")).action()
			== dev.telreren.network.ClaimPolicyActionPayload.Action.GET, "Cancel must never send a reset");
		check(((EditBox) field(editor, "search")).getValue().equals("raids")
			&& ((EditBox) field(editor, "name")).getValue().equals("Draft group"),
			"Confirmation navigation must preserve editor drafts and search");
		reply(editor, true, 0);

		click(editor, "reset");
		reset = (ClaimPolicyResetScreen) game.gui.screen();
		reset.resize(width, height);
		resetReply(reset, true, true, "ok", 0);
		// Only the person scope is on, so the request carries groups as subject "false" and people
		// as key "true", along with the value "confirm" and this area's id.
		press(reset, "personButton");
		press(reset, "confirm");
		var request = (dev.telreren.network.ClaimPolicyActionPayload) field(reset, "pendingRequest");
		check(request.action() == dev.telreren.network.ClaimPolicyActionPayload.Action.RESET
			&& request.subject().equals("false") && request.key().equals("true")
			&& request.value().equals("confirm") && request.areaId().equals(area().id()),
			"Confirmed reset must send exact area identity and selected scope");
		// A second confirm while the reset is pending must leave the same request in place, not
		// send a new one.
		press(reset, "confirm");
		check(request.equals(field(reset, "pendingRequest")), "Double clicks must not send duplicate resets");
		// The status "rules_reset" counts as success and must close the confirmation.
		resetReply(reset, true, true, "rules_reset", 0);
		check(game.gui.screen() == editor, "Successful reset must return to the editor");

		// Managers see only the actions their permissions allow; factory reset hides the area-only
		// optional scopes.
		reply(editor, true, 0);
		click(editor, "reset");
		reset = (ClaimPolicyResetScreen) game.gui.screen();
		reset.resize(width, height);
		// owner false with editable true stands for a manager. Confirm is allowed, but both
		// sharing scopes must be inactive.
		resetReply(reset, true, false, "ok", 0);
		check(((Button) field(reset, "confirm")).active && !((Button) field(reset, "groupButton")).active
			&& !((Button) field(reset, "personButton")).active,
			"Managers may reset basic rules but not sharing exceptions");
		// A "not_owner" reply with editable false must disable confirm, and pressing it anyway
		// must not replace the last request.
		resetReply(reset, false, false, "not_owner", 0);
		request = (dev.telreren.network.ClaimPolicyActionPayload) field(reset, "pendingRequest");
		press(reset, "confirm");
		check(!((Button) field(reset, "confirm")).active && request.equals(field(reset, "pendingRequest")),
			"Revoked permissions must disable reset");

		var admin = new ClaimPolicyScreen(null, null);
		game.gui.setScreen(admin);
		admin.resize(width, height);
		reply(admin, true, 0);
		click(admin, "reset");
		reset = (ClaimPolicyResetScreen) game.gui.screen();
		reset.resize(width, height);
		resetReply(reset, true, true, "ok", 0);
		check(!((Button) field(reset, "groupButton")).visible && !((Button) field(reset, "personButton")).visible,
			"Factory reset must hide area options");
		press(reset, "confirm");
		request = (dev.telreren.network.ClaimPolicyActionPayload) field(reset, "pendingRequest");
		// With no area the confirmation is a factory reset. It sends ADMIN_RESET with empty
		// subject and key, and the scope buttons are hidden rather than just inactive.
		check(request.action() == dev.telreren.network.ClaimPolicyActionPayload.Action.ADMIN_RESET
			&& request.subject().isEmpty() && request.key().isEmpty()
			&& request.value().equals("confirm"), "Factory reset must send only an admin confirmation");
		// The confirmation frame uses 26-unit side margins, wider than the 12 units checked for
		// the editor.
		for (var child : reset.children()) {
			if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) {
				check(widget.getX() >= 26 && widget.getX() + widget.getWidth() <= reset.canvasWidth() - 26
					&& widget.getY() + widget.getHeight() < reset.canvasHeight() - 38,
					"Confirmation controls must stay inside the frame");
			}
		}
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_RESET_UI_PASSED: explicit confirmation, cancel, selected scope, resize, authorization, stale replies and duplicate suppression at {}x{}",
			width, height);
	}

	// A locked permission must be absent from every user tab, together with the rights that depend on it.
	private static void checkServerControls(int width, int height) throws ReflectiveOperationException {
		var screen = new ClaimPolicyScreen(null, area());
		screen.init(width, height);
		reply(screen, true, 0);
		// Only PLACE is denied, but plant must also disappear on each user tab while break stays
		// listed.
		var locked = rules()
			.changePermission(dev.telreren.claim.ClaimPermission.PLACE, dev.telreren.claim.ClaimServerRules.Mode.DENY);
		for (String tab : java.util.List.of("rights", "groups", "people")) {
			click(screen, tab);
			screen.applyServerRules(locked);
			check(!keys(screen).contains("place") && !keys(screen).contains("plant")
				&& keys(screen).contains("break"), "Every user tab must hide locked rights and inherited details");
		}
		// The same lock also goes into shared client state, which remains until the
		// all-permissions release below.
		ClaimClientState.applyServerRules(locked);

		click(screen, "rules");
		category(screen, "environment");
		// A RAIDS rule fixed in DENY mode must drop out of the environment category on the rules
		// tab.
		screen.applyServerRules(locked.change(dev.telreren.claim.ClaimRule.RAIDS,
			new dev.telreren.claim.ClaimServerRules.Setting(
				false, dev.telreren.claim.ClaimServerRules.Mode.DENY)));
		check(!keys(screen).contains("raids"), "Server-controlled environment rules must be hidden too");

		click(screen, "rights");
		var draft = (EditBox) field(screen, "name");
		draft.setValue("Draft stays");
		// The page field is set to 8 by reflection. After every permission is denied the list is
		// empty, and the page must be clamped back to 0 while the name draft stays.
		var page = ClaimPolicyScreen.class.getDeclaredField("page");
		page.setAccessible(true);
		page.set(screen, 8);
		for (var permission : dev.telreren.claim.ClaimPermission.values()) {
			locked = locked.changePermission(permission, dev.telreren.claim.ClaimServerRules.Mode.DENY);
		}
		screen.applyServerRules(locked);
		ClaimClientState.applyServerRules(locked);
		check(keys(screen).isEmpty() && (int) field(screen, "page") == 0,
			"Removing the last visible rights must clamp pagination safely");
		check(draft.getValue().equals("Draft stays"), "Live updates must preserve drafts");
		// Applying rules() again, with no permission overrides, must bring place back without
		// reopening the screen.
		screen.applyServerRules(rules());
		ClaimClientState.applyServerRules(rules());
		check(keys(screen).contains("place"), "Released rights must return without reopening the menu");

		// The admin editor must keep place, break and plant even though every permission is denied
		// for users.
		var admin = new ClaimPolicyScreen(null, null);
		admin.init(width, height);
		reply(admin, true, 0);
		click(admin, "rights");
		admin.applyServerRules(locked);
		check(keys(admin).containsAll(java.util.List.of("place", "break", "plant")),
			"Administrator must retain all controls when users cannot edit any");
		ClaimClientState.applyServerRules(dev.telreren.claim.ClaimServerRules.EMPTY);
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_SERVER_PERMISSION_UI_PASSED: hiding in every user editor, admin access, live release, empty pages and drafts at {}x{}",
			width, height);
	}

	/**
	 * Opens each policy section from ClaimSettingsScreen, checks the tab and starting category,
	 * returns with drafts intact, checks bounds and manager link states, and then revokes the
	 * area.
	 */
	private static void checkOverview(int width, int height) throws ReflectiveOperationException {
		var game = net.minecraft.client.Minecraft.getInstance();
		var overview = new ClaimSettingsScreen(null, area());
		game.gui.setScreen(overview);
		overview.resize(width, height);
		((EditBox) field(overview, "nameBox")).setValue("Unsaved area name");
		((EditBox) field(overview, "memberBox")).setValue("Alex");

		for (String tab : java.util.List.of("rights", "rules", "groups", "people")) {
			click(overview, tab);
			check(game.gui.screen() instanceof ClaimPolicyScreen,
				"Overview links must open the central editor");
			var editor = (ClaimPolicyScreen) game.gui.screen();
			editor.resize(width, height);
			reply(editor, true, 0);
			// The tab enum's name must equal the link label ignoring case. Rules must open in
			// animals and every other section in building.
			check(field(editor, "tab").toString().equalsIgnoreCase(tab),
				"Overview must open the requested section directly");
			check(field(editor, "category").equals(tab.equals("rules") ? "animals" : "building"),
				"Direct links must start in a useful category");
			if (tab.equals("groups") || tab.equals("people")) {
				check(!field(editor, "subject").equals(""),
					"Saved groups and people must resolve after opening directly");
			}
			// Closing the editor must return to the same overview object. Its name and member
			// drafts must survive the resize that follows.
			editor.onClose();
			check(game.gui.screen() == overview, "Back must return to the same area overview");
			overview.resize(width, height);
			check(((EditBox) field(overview, "nameBox")).getValue().equals("Unsaved area name")
				&& ((EditBox) field(overview, "memberBox")).getValue().equals("Alex"),
				"Navigation must retain name and sharing drafts");
		}
		for (var child : overview.children()) {
			if (child instanceof net.minecraft.client.gui.components.AbstractWidget widget) {
				check(widget.getX() >= 12 && widget.getX() + widget.getWidth() <= overview.canvasWidth() - 12
					&& widget.getY() + widget.getHeight() < overview.canvasHeight() - 38,
					"Overview controls must fit the frame");
			}
		}

		var ownerArea = area();
		// Same area with the second access flag false, the manager case. The first two policy
		// links stay active and the last two, for groups and people, must be inactive.
		var managerArea = new dev.telreren.network.ClaimAreaSnapshotPayload.Area(
			ownerArea.dimension(), ownerArea.id(), ownerArea.chunks(), true, false,
			ownerArea.claim(), ownerArea.welcomeStyle());
		var managerOverview = new ClaimSettingsScreen(null, managerArea);
		managerOverview.init(width, height);
		var links = (Button[]) field(managerOverview, "policyButtons");
		check(links[0].active && links[1].active && !links[2].active && !links[3].active,
			"Managers may open rules but cannot manage custom groups or people");

		// Delivers an area snapshot with the overview's own request id, status "not_owner" and no
		// areas. After poll, the rights link must not open an editor.
		ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
			(int) field(overview, "requestId"), 0, 0, "not_owner",
			java.util.List.of()));
		overview.poll();
		click(overview, "rights");
		check(game.gui.screen() == overview,
			"A stale navigation button must not open a revoked area");
		LoggerFactory.getLogger(ClaimPolicyClientSmokeTest.class).info(
			"BETTER_CLAIM_OVERVIEW_UI_PASSED: direct section links, correct categories, back navigation, drafts, revocation and bounds at {}x{}",
			width, height);
	}

	/**
	 * Every assertion in this harness goes through check, so the first failure stops the run with
	 * the given message.
	 */
	private static void check(boolean value, String message) {
		if (!value) throw new IllegalStateException(message);
	}
}
