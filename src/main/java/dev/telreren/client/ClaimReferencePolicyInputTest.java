/*
 * Exercises the claim policy editor, its reset confirmation and the area settings overview through
 * synthetic mouse input and reflection, then asserts on what the screens hold. checkSizes is the
 * entry point: for each of three window sizes it builds a ClaimPolicyScreen over a fixed area and
 * answers its pending request with a snapshot whose id comes from the screen's private requestId.
 * It then clicks tab buttons found by their translated labels and runs every scenario method at
 * that size. Private fields and methods are read or invoked reflectively. Every assertion goes
 * through check, which counts into a shared static counter exposed by assertionCount and throws on
 * the first failure. Scenarios that change ClaimClientState's server rules, addon catalog or the
 * game's input mode put them back at their end or in finally blocks.
 */
package dev.telreren.client;

import dev.telreren.api.v1.ClaimAddonSetting;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimPolicy;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimRule;
import dev.telreren.claim.ClaimServerRules;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.ClaimAddonCatalogPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimPolicyActionPayload;
import dev.telreren.network.ClaimPolicySnapshotPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_8015;

/**
 * Holds only static members; a caller runs checkSizes and can read assertionCount afterwards to
 * see how many checks executed.
 */
final class ClaimReferencePolicyInputTest {
    /**
     * Shared policy fixture. It has two area rules and two base rights on the false side (chests
     * denied, doors allowed), the groups builders (place and break) and friends (chests), and one
     * person stored under id "user" with display name Alex, in builders, with chests explicitly
     * false. Later checks depend on these details: builders comes first in the group list, "user"
     * is the only person and builders grants place explicitly.
     */
    private static final ClaimPolicy POLICY = ClaimPolicy.EMPTY.rule("explosion_blocks", false)
            .rule("raids", true)
            .base(false, "chests", false)
            .base(false, "doors", true)
            .withGroups(List.of(
                    new ClaimPolicy.Group("builders", "Builders", Map.of("place", true, "break", true)),
                    new ClaimPolicy.Group("friends", "Friends", Map.of("chests", true))))
            .withPeople(List.of(new ClaimPolicy.Person("user", "Alex", List.of("builders"),
                    Map.of("chests", false))));
    /**
     * Counts every call to check, passing or failing. It is never reset, so it accumulates across
     * all three sizes and every scenario.
     */
    private static int checks;

    /**
     * Starts from every ClaimRule at its own default in OWNER mode, then returns the result of
     * change with BLOCK_ENCHANTMENTS pinned to false in DENY mode. Each baseline snapshot
     * therefore carries exactly one fixed area rule. checkServerOverviewVisibility relies on that
     * when it expects the server-rules shortcut to appear after a plain reply.
     */
    private static ClaimServerRules rules() {
        HashMap<String, ClaimServerRules.Setting> values = new HashMap<>();
        for (ClaimRule rule : ClaimRule.values()) {
            values.put(rule.key(), new ClaimServerRules.Setting(rule.defaultValue(), ClaimServerRules.Mode.OWNER));
        }
        return new ClaimServerRules(values).change(ClaimRule.BLOCK_ENCHANTMENTS,
                new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY));
    }

    /**
     * Builds the same area on every call, with UUIDs built from fixed bits ((0,1) for the owner,
     * (0,2) for the area id). That lets checkReset compare a request's areaId with a fresh
     * area().id(). checkOverview copies this area with its fifth argument set to false to get the
     * manager variant.
     */
    private static ClaimAreaSnapshotPayload.Area area() {
        ClaimSnapshotPayload.ShownClaim claim = new ClaimSnapshotPayload.ShownClaim(1, 2,
                new UUID(0L, 1L).toString(), "Alex", "Castle by the lake", ClaimRole.OWNER, 0,
                ClaimPermission.defaultMemberRights(), false, "", "", false);
        return new ClaimAreaSnapshotPayload.Area("minecraft:overworld", new UUID(0L, 2L).toString(), 12,
                true, true, claim, ClaimWelcomeStyle.DEFAULT);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * is not found and NoSuchFieldException propagates. setAccessible is needed because the
     * screens keep these fields private.
     */
    private static Object field(Object screen, String name) throws ReflectiveOperationException {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /**
     * Sends a snapshot whose id is the screen's current requestId plus offset. Offset 0 answers
     * the outstanding request; -1 imitates a reply to an older request, which checkSizes expects
     * the screen to drop. The editable argument is passed for both boolean flags of the payload,
     * and the snapshot always carries POLICY and a fresh rules().
     */
    private static void reply(ClaimPolicyScreen screen, boolean editable, int offset) throws ReflectiveOperationException {
        screen.apply(new ClaimPolicySnapshotPayload(
                ((Integer) field(screen, "requestId")) + offset, "ok", editable, editable,
                0, ClaimPermission.defaultMemberRights(), POLICY, rules()));
    }

    /**
     * Locates the first class_4185 child whose label string equals the translation of
     * "better_claim.policy." plus label, so it works in whichever language is loaded. orElseThrow
     * fails with NoSuchElementException when no button has that label, for example when a tab
     * button is missing.
     */
    private static void click(ScaledClaimScreen screen, String label) {
        class_4185 button = screen.method_25396().stream()
                .filter(class_4185.class::isInstance)
                .map(class_4185.class::cast)
                .filter(candidate -> candidate.method_25369().getString()
                        .equals(class_2561.method_43471("better_claim.policy." + label).getString()))
                .findFirst().orElseThrow();
        // Widget positions are in canvas units while the screen receives raw coordinates, so the
        // button centre is multiplied by uiScale. Example: a button at x 38 and width 174 with
        // scale 2 is clicked at (38 + 87) * 2 = 250.
        float scale = screen.uiScale();
        MouseButtonEvent event = new MouseButtonEvent(
                (button.method_46426() + button.method_25368() / 2.0) * scale,
                (button.method_46427() + button.method_25364() / 2.0) * scale,
                0);
        // Only the press is asserted; the release result is ignored, but sending it completes the
        // click the same way real input would.
        check(inputClick(screen, event), "Policy tab must route scaled clicks");
        inputRelease(screen, event);
    }

    /**
     * For each size this runs the core tab, stale-reply, draft, revocation and bounds checks, and
     * then every scenario method, each of which builds its own screens. It restores empty server
     * rules at the end and logs a marker line that a runner can search for.
     */
    static void checkSizes() throws ReflectiveOperationException {
        for (int[] size : new int[][]{{720, 440}, {360, 220}, {1280, 720}}) {
            // The first constructor argument is null throughout; the area argument selects an area
            // editor, whereas null is used elsewhere for the admin editor.
            ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
            screen.method_25423(class_310.method_1551(), size[0], size[1]);
            // Reply to a request older than the current one must leave snapshot null. Only the
            // following offset-0 reply is accepted.
            reply(screen, true, -1);
            check(field(screen, "snapshot") == null, "Stale policy replies must be ignored");
            reply(screen, true, 0);
            // The Groups tab must pick "builders", the first group in POLICY, as its subject.
            click(screen, "groups");
            check(field(screen, "subject").equals("builders"), "Groups tab must choose a valid saved group");
            // The draft is typed into the name box, then method_25410 runs with the same size. The
            // field is read again afterwards, so the check covers whichever widget the screen
            // holds at that point.
            class_342 draft = (class_342) field(screen, "name");
            draft.method_1852("Unsaved group");
            screen.method_25410(class_310.method_1551(), size[0], size[1]);
            check(((class_342) field(screen, "name")).method_1882().equals("Unsaved group"),
                    "Policy resize must keep the group draft");
            // A fresh reply is sent after method_25410 so the People and Rights tabs work against
            // an accepted snapshot.
            reply(screen, true, 0);
            click(screen, "people");
            // The subject is the stored id "user", not the display name Alex.
            check(field(screen, "subject").equals("user"), "People tab must select the stored UUID");
            click(screen, "rights");
            check(field(screen, "subject").equals("visitor"), "Rights tab starts with visitor defaults");
            // Non-editable reply: the screen must accept it and store a snapshot whose editable
            // flag is false.
            reply(screen, false, 0);
            check(!((ClaimPolicySnapshotPayload) field(screen, "snapshot")).editable(),
                    "Permission revocation must be acknowledged");
            // Bounds rule for every class_339 child: left edge at least 12, right edge at most
            // canvasWidth - 12, and bottom strictly above canvasHeight - 38. Example: on a canvas
            // 720 units wide no widget may end past 708.
            for (class_364 child : screen.method_25396()) {
                if (child instanceof class_339 widget) {
                    check(widget.method_46426() >= 12
                                    && widget.method_46426() + widget.method_25368() <= screen.canvasWidth() - 12
                                    && widget.method_46427() + widget.method_25364() < screen.canvasHeight() - 38,
                            "Policy controls must stay inside the frame");
                }
            }
            // Every scenario runs once per size, so each is checked at the small, medium and large
            // canvas.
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
        // Clears server rules left in ClaimClientState by the scenarios, so later code does not
        // see locks from this run.
        ClaimClientState.applyServerRules(ClaimServerRules.EMPTY);
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class).info("BETTER_CLAIM_POLICY_UI_PASSED: scaled tabs, identity selection, stale responses, drafts, revocation and layout bounds at three sizes");
    }

    @SuppressWarnings("unchecked")
    private static List<String> keys(ClaimPolicyScreen screen) throws ReflectiveOperationException {
        var method = ClaimPolicyScreen.class.getDeclaredMethod("keys");
        method.setAccessible(true);
        return (List<String>) method.invoke(screen);
    }

    @SuppressWarnings("unchecked")
    private static List<String> categoryKeys(ClaimPolicyScreen screen, String category) throws ReflectiveOperationException {
        var method = ClaimPolicyScreen.class.getDeclaredMethod("categoryKeys", String.class);
        method.setAccessible(true);
        return (List<String>) method.invoke(screen, category);
    }

    /**
     * Writes the private category field directly instead of clicking a category button. Later keys
     * calls see the new value.
     */
    private static void category(ClaimPolicyScreen screen, String value) throws ReflectiveOperationException {
        var field = ClaimPolicyScreen.class.getDeclaredField("category");
        field.setAccessible(true);
        field.set(screen, value);
    }

    /**
     * For both ALLOW and DENY this forces every permission and every area rule, checks that each
     * tab and category pair then lists nothing, and checks that releasing the locks brings back
     * the full count. It then checks that locking PvP alone hides only pvp, and that an admin
     * editor shows pvp under rules but not under rights.
     */
    private static void checkAllServerControls(int width, int height) throws ReflectiveOperationException {
        ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
        screen.method_25423(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        // free puts BLOCK_ENCHANTMENTS back to OWNER mode, so no setting is fixed. It is the
        // released state the loop returns to.
        ClaimServerRules free = rules().change(ClaimRule.BLOCK_ENCHANTMENTS,
                new ClaimServerRules.Setting(false, ClaimServerRules.Mode.OWNER));
        for (ClaimServerRules.Mode mode : List.of(ClaimServerRules.Mode.ALLOW, ClaimServerRules.Mode.DENY)) {
            // forced is rebuilt from free for each mode, so ALLOW locks do not carry into the DENY
            // pass.
            ClaimServerRules forced = free;
            for (ClaimPermission right : ClaimPermission.values()) forced = forced.changePermission(right, mode);
            // Rules keep their default values and only their mode changes, so hiding must follow
            // the mode and not the value.
            for (ClaimRule rule : ClaimRule.values()) forced = forced.change(rule, new ClaimServerRules.Setting(rule.defaultValue(), mode));
            for (String tab : List.of("rules", "rights", "groups", "people")) {
                click(screen, tab);
                for (String category : List.of("building", "use", "animals", "environment", "access", "technology")) {
                    category(screen, category);
                    screen.applyServerRules(forced);
                    // The message carries tab, category and mode so a failure names the exact
                    // combination.
                    check(keys(screen).isEmpty(), "All forced settings must disappear from every user section: " + tab + " " + category + " " + mode);
                    screen.applyServerRules(free);
                    // Expected count after release: on the rules tab, the ClaimRule constants in
                    // this category; on other tabs, the ClaimPermission constants in it minus PVP.
                    // Example: if a category held three permissions including PVP, the rights tab
                    // would expect 2.
                    long expected = tab.equals("rules")
                            ? java.util.Arrays.stream(ClaimRule.values()).filter(rule -> rule.category().equals(category)).count()
                            : java.util.Arrays.stream(ClaimPermission.values()).filter(rule -> rule != ClaimPermission.PVP && rule.category().equals(category)).count();
                    check(categoryKeys(screen, category).size() == expected, "Admin release must restore every available setting: " + tab + " " + category);
                }
            }
            // Only the area rule PVP is locked here. The check expects "pvp" gone from every tab,
            // permissions included, while animals still lists other keys.
            ClaimServerRules pvpOnly = free.change(ClaimRule.PVP, new ClaimServerRules.Setting(false, mode));
            for (String tab : List.of("rules", "rights", "groups", "people")) {
                click(screen, tab);
                category(screen, "animals");
                screen.applyServerRules(pvpOnly);
                check(!keys(screen).contains("pvp") && !keys(screen).isEmpty(), "PvP lock must hide both paths while preserving unrelated rules");
            }
        }
        // Constructed with a null area; the messages treat this as the admin editor.
        ClaimPolicyScreen admin = new ClaimPolicyScreen(null, null);
        admin.method_25423(class_310.method_1551(), width, height);
        reply(admin, true, 0);
        category(admin, "animals");
        // In the admin editor pvp must appear under the area rules and must be absent from the
        // rights tab, giving a single control.
        check(keys(admin).contains("pvp"), "Admin PvP belongs in the area rules");
        click(admin, "rights");
        category(admin, "animals");
        check(!keys(admin).contains("pvp"), "Admin must have only one PvP control");
        ClaimClientState.applyServerRules(ClaimServerRules.EMPTY);
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class).info("BETTER_CLAIM_ALL_RULES_UI_PASSED: 57 action rights and 31 area rules hidden in both server modes, live release, linked PvP and one admin control at {}x{}", width, height);
    }

    /**
     * Follows the field_22764 flag of the serverOverview button through these states: no snapshot,
     * baseline reply, factory defaults, an OWNER-mode override, a forced permission under a
     * non-matching search, and method_25410. It then covers an addon lock as its catalog entry
     * appears and disappears. The finally block restores an empty addon catalog.
     */
    private static void checkServerOverviewVisibility(int width, int height) throws ReflectiveOperationException {
        // An empty catalog is installed first so addon definitions left by another scenario cannot
        // make the shortcut appear.
        ClaimAddonCatalogPayload emptyCatalog = new ClaimAddonCatalogPayload(List.of());
        ClaimClientState.applyAddonCatalog(emptyCatalog);
        ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
        screen.method_25423(class_310.method_1551(), width, height);
        // Before any snapshot the shortcut must be hidden.
        check(!((class_4185) field(screen, "serverOverview")).field_22764, "No server-rules shortcut before the snapshot arrives");
        reply(screen, true, 0);
        // The baseline reply carries rules(), whose single DENY rule is the fixed area rule that
        // makes the shortcut appear.
        check(((class_4185) field(screen, "serverOverview")).field_22764, "A fixed area rule makes server rules available");
        ClaimServerRules defaults = ClaimServerRules.factoryDefaults();
        screen.applyServerRules(defaults);
        // With factory defaults both field_22764 and field_22763 of the shortcut must be false.
        check(!((class_4185) field(screen, "serverOverview")).field_22764
                && !((class_4185) field(screen, "serverOverview")).field_22763,
                "Default values alone do not produce a server-rules shortcut");
        // A changed value in OWNER mode stays editable by owners and must not count as a lock.
        screen.applyServerRules(defaults.change(ClaimRule.RAIDS, new ClaimServerRules.Setting(true, ClaimServerRules.Mode.OWNER)));
        check(!((class_4185) field(screen, "serverOverview")).field_22764,
                "An editable admin default is not a fixed policy");
        ((class_342) field(screen, "search")).method_1852("zzzz-no-match");
        // The search text and the Groups tab must not affect the result: a forced PLACE permission
        // still shows the shortcut.
        click(screen, "groups");
        screen.applyServerRules(defaults.changePermission(ClaimPermission.PLACE, ClaimServerRules.Mode.ALLOW));
        check(((class_4185) field(screen, "serverOverview")).field_22764,
                "Forced permissions remain accessible regardless of tab, category or search");
        screen.applyServerRules(defaults);
        // Released rules followed by method_25410 must leave the shortcut hidden.
        screen.method_25410(class_310.method_1551(), width, height);
        check(!((class_4185) field(screen, "serverOverview")).field_22764,
                "Resize preserves the hidden button for released policies");

        // Re-answering the request puts the snapshot back on the baseline before the addon cases.
        reply(screen, true, 0);
        ClaimAddonSetting fixture = ClaimReferenceAddonFixtures.HAND;
        // The HAND addon is locked while the catalog is still empty, so the lock refers to an
        // addon the client does not know about and must not produce the shortcut.
        ClaimServerRules addonRule = defaults.changeAddon(fixture, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY));
        screen.applyServerRules(addonRule);
        check(!((class_4185) field(screen, "serverOverview")).field_22764,
                "Dormant missing addons must not create an empty server-rules view");
        try {
            ClaimClientState.applyAddonCatalog(new ClaimAddonCatalogPayload(List.of(fixture)));
            // catalogChanged is called after each catalog swap; the checks read the shortcut state
            // only after it.
            screen.catalogChanged();
            check(((class_4185) field(screen, "serverOverview")).field_22764,
                    "Registered addon locks expose the server-rules shortcut");
            ClaimClientState.applyAddonCatalog(emptyCatalog);
            screen.catalogChanged();
            check(!((class_4185) field(screen, "serverOverview")).field_22764,
                    "Removing the last locked addon hides the shortcut");
            // Once the addon is gone from the catalog, a live permission lock must bring the
            // shortcut back, and plain defaults must hide it again.
            screen.applyServerRules(defaults.changePermission(ClaimPermission.PLACE, ClaimServerRules.Mode.DENY));
            check(((class_4185) field(screen, "serverOverview")).field_22764, "Live locks restore the shortcut");
            screen.applyServerRules(defaults);
            check(!((class_4185) field(screen, "serverOverview")).field_22764,
                    "Releasing the final lock hides the shortcut immediately");
        } finally {
            // Runs even when a check throws, so the next scenario does not inherit HAND in the
            // catalog.
            ClaimClientState.applyAddonCatalog(emptyCatalog);
        }
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class)
                .info("BETTER_CLAIM_SERVER_OVERVIEW_VISIBILITY_PASSED at {}x{}", width, height);
    }

    /**
     * Covers category visibility and spacing, case-insensitive and multi-word search, search
     * surviving method_25410 and replies, the two-state toggle for area rules, searchable group
     * rights, and a read-only server overview that sends nothing and keeps the editor's search on
     * return.
     */
    private static void checkEditorUsability(int width, int height) throws ReflectiveOperationException {
        ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
        screen.method_25423(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        // categories is the screen's array of category buttons, addressed by index in these
        // checks.
        class_4185[] categories = (class_4185[]) field(screen, "categories");
        check(!categories[0].field_22764 && !categories[1].field_22764,
                "Area rules must hide empty Building and Interaction categories");
        // -1 marks that no visible button has been seen yet, so the first visible button is not
        // compared. Visible buttons must sit exactly 30 units apart, for example at y 60, 90 and
        // 120.
        int previousY = -1;
        for (class_4185 button : categories) {
            if (button.field_22764) {
                if (previousY >= 0) check(button.method_46427() - previousY == 30,
                        "Visible categories must close gaps");
                previousY = button.method_46427();
            }
        }

        class_342 search = (class_342) field(screen, "search");
        // Upper-case input must still find the lower-case key piston_crossing, even outside the
        // selected category.
        search.method_1852("PISTON");
        check(keys(screen).equals(List.of("piston_crossing")), "Search must find rights outside the selected category, without case sensitivity");
        // Search must show category 5 and hide category 3, and must reset the private page counter
        // to 0.
        check(categories[5].field_22764 && !categories[3].field_22764
                        && ((Integer) field(screen, "page")) == 0,
                "Search must hide unmatched categories and reset pagination");
        // After method_25410 and a new reply, the search text and its match must both remain.
        screen.method_25410(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        check(((class_342) field(screen, "search")).method_1882().equals("PISTON")
                && keys(screen).contains("piston_crossing"), "Search must survive resize and replies");
        // The search widget is read again because method_25410 ran; typing into the earlier
        // reference would not exercise the current widget.
        search = (class_342) field(screen, "search");
        search.method_1852("zzzz-no-match");
        check(keys(screen).isEmpty() && java.util.Arrays.stream((class_4185[]) field(screen, "categories"))
                .noneMatch(button -> button.field_22764), "No results must hide all empty categories");
        search.method_1852("natural hostile");
        // Two words must match the single key natural_hostile.
        check(keys(screen).equals(List.of("natural_hostile")), "Search should match multiple words and stable rule names");
        // state is private; it returns the text shown for a key's current value, compared here
        // with the translated "allow" label.
        java.lang.reflect.Method state = ClaimPolicyScreen.class.getDeclaredMethod("state", String.class);
        state.setAccessible(true);
        check(((class_2561) state.invoke(screen, "natural_hostile")).getString()
                        .equals(class_2561.method_43471("better_claim.settings.allow").getString()),
                "Default-allowed rule must simply display Allowed");
        // change takes a row index. The test overwrites displayedKeys[0] through the array
        // reference the field returns, so row 0 means natural_hostile regardless of layout.
        java.lang.reflect.Method change = ClaimPolicyScreen.class.getDeclaredMethod("change", int.class);
        change.setAccessible(true);
        ((String[]) field(screen, "displayedKeys"))[0] = "natural_hostile";
        change.invoke(screen, 0);
        // The pending request's value must be "false", so one click on an allowed rule denies it.
        check(((ClaimPolicyActionPayload) field(screen, "pendingRequest")).value().equals("false"),
                "First click on a default-allowed rule must deny it");
        // This reply reuses the current requestId, so it is accepted and stores natural_hostile as
        // denied before the second click.
        screen.apply(new ClaimPolicySnapshotPayload(((Integer) field(screen, "requestId")), "updated", true, true, 0,
                ClaimPermission.defaultMemberRights(), POLICY.rule("natural_hostile", false), rules()));
        ((String[]) field(screen, "displayedKeys"))[0] = "natural_hostile";
        change.invoke(screen, 0);
        // The second click must yield "true", going straight back to allowed with no third,
        // inherited state.
        check(((ClaimPolicyActionPayload) field(screen, "pendingRequest")).value().equals("true"),
                "Second click must allow again without an Inherit step");
        // The outstanding request is answered before the search is cleared and the tab changes.
        reply(screen, true, 0);

        search.method_1852("");
        click(screen, "groups");
        search.method_1852("place");
        // On the Groups tab place must be present in the search results; row only proves that with
        // row >= 0.
        int row = keys(screen).indexOf("place");
        check(row >= 0, "Group rights must also be searchable");
        // builders sets place to true explicitly, so the Groups view must show the allow label.
        check(((class_2561) state.invoke(screen, "place")).getString()
                        .equals(class_2561.method_43471("better_claim.settings.allow").getString()),
                "Explicit group allow must remain visible");

        class_310 game = class_310.method_1551();
        // method_1507 makes this editor the game's current screen, so the overview button can
        // replace it and method_25419 on the read-only screen can return to it.
        game.method_1507(screen);
        screen.method_25410(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        click(screen, "server_overview");
        // field_1755 now holds the read-only ClaimPolicyScreen opened by the overview button.
        ClaimPolicyScreen readonly = (ClaimPolicyScreen) game.field_1755;
        readonly.method_25410(class_310.method_1551(), width, height);
        reply(readonly, true, 0);
        // Only PLACE is forced, so the server overview must list place and leave out break, which
        // is still editable.
        ClaimServerRules forced = rules().changePermission(ClaimPermission.PLACE, ClaimServerRules.Mode.DENY);
        readonly.applyServerRules(forced);
        click(readonly, "rights");
        check((Boolean) field(readonly, "serverView")
                        && keys(readonly).contains("place")
                        && !keys(readonly).contains("break"),
                "Server overview must list only fixed rules");
        // The requestId is captured before the click; an unchanged id afterwards shows that no
        // change request was sent from a read-only row.
        int request = ((Integer) field(readonly, "requestId"));
        ((String[]) field(readonly, "displayedKeys"))[0] = keys(readonly).getFirst();
        change.invoke(readonly, 0);
        check(((Integer) field(readonly, "requestId")) == request,
                "Read-only rows must never send changes");
        // method_25419 on the read-only screen must put the editor back in field_1755 with its
        // search "place" intact.
        readonly.method_25419();
        check(game.field_1755 == screen && ((class_342) field(screen, "search")).method_1882().equals("place"),
                "Returning from server rules must preserve the search");
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class)
                .info("BETTER_CLAIM_SEARCH_UI_PASSED: hidden categories, translated/cross-category search, empty results, resize, binary toggles and read-only server overview at {}x{}", width, height);
    }

    /**
     * Pins exact layout values: on the rules and rights tabs the reset button sits at x 38 with
     * width 174 and below y 440. The People tab's remove button must share x and width with add
     * and membership. The 212 in the Groups check equals 38 + 174, the right edge of the reset
     * button.
     */
    private static void checkActionLayout(int width, int height) throws ReflectiveOperationException {
        ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
        screen.method_25423(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        for (String tab : List.of("rules", "rights")) {
            click(screen, tab);
            class_4185 reset = (class_4185) field(screen, "reset");
            check(reset.method_46426() == 38 && reset.method_25368() == 174
                            && reset.method_46427() > 440,
                    "Reset belongs below the description in the left column");
        }
        click(screen, "people");
        class_4185 remove = (class_4185) field(screen, "remove");
        for (String other : List.of("add", "membership")) {
            class_4185 button = (class_4185) field(screen, other);
            check(remove.method_46426() == button.method_46426()
                            && remove.method_25368() == button.method_25368(),
                    "Personal removal must align with Add and Assign groups");
        }
        click(screen, "groups");
        class_4185 rename = (class_4185) field(screen, "rename");
        // rename must end left of remove's x, and remove's right edge must be 212.
        check(rename.method_46426() + rename.method_25368() < remove.method_46426()
                        && remove.method_46426() + remove.method_25368() == 212,
                "Group rename and removal must remain separate side-by-side controls");
    }

    /**
     * Opens straight on the Groups tab, switches to the member list and checks listing, selection,
     * search, adding, removal requests, method_25410 and the return to group rights. It then
     * checks the person's heading on the People tab and that a non-editable reply disables add and
     * remove. renderAt runs between steps so each check reads state after a render pass.
     */
    private static void checkGroupMembers(int width, int height) throws ReflectiveOperationException {
        ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area(), ClaimPolicyScreen.Tab.GROUPS);
        screen.method_25423(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        renderAt(screen, 0, 0);
        ((class_342) field(screen, "name")).method_1852("Keep group draft");

        // press targets the button by field name; membership switches the group view to its member
        // list.
        press(screen, "membership");
        renderAt(screen, 0, 0);
        // Only "user" is in builders in POLICY, so the list must be exactly ["user"].
        check(keys(screen).equals(List.of("user")), "Group members list shows the assigned player directly");
        check(!((class_4185) field(screen, "rename")).field_22764
                        && !((class_4185) field(screen, "clearOverride")).field_22764,
                "Member management must hide group rename and permission controls");
        // field_22763 of remove must be false until a member row is clicked.
        check(!((class_4185) field(screen, "remove")).field_22763,
                "Removing a member requires selecting them first");
        class_4185[] rows = (class_4185[]) field(screen, "rows");
        clickRow(screen, rows[0]);
        renderAt(screen, 0, 0);
        check(((class_4185) field(screen, "remove")).field_22763
                        && field(screen, "selectedMember").equals("user"),
                "Member selection enables explicit removal");
        // The request held since opening is still the initial GET; a new action in pendingRequest
        // would mean selection sent a change.
        Object before = field(screen, "pendingRequest");
        check(((ClaimPolicyActionPayload) before).action() == ClaimPolicyActionPayload.Action.GET,
                "Selecting a member must not remove them");

        ((class_342) field(screen, "search")).method_1852("Nobody");
        renderAt(screen, 0, 0);
        // The search "Nobody" matches no member and must produce an empty list.
        check(keys(screen).isEmpty(), "Member search can produce a clean empty list without interpreting player IDs as rights");

        ((class_342) field(screen, "name")).method_1852("Steve");
        renderAt(screen, 0, 0);
        // Steve is typed into the name box and added from the group view. The request must be
        // ADD_GROUP_PLAYER with the group id as subject and the typed name as value.
        press(screen, "add");
        ClaimPolicyActionPayload request = (ClaimPolicyActionPayload) field(screen, "pendingRequest");
        check(request.action() == ClaimPolicyActionPayload.Action.ADD_GROUP_PLAYER
                        && request.subject().equals("builders")
                        && request.value().equals("Steve"),
                "Add from a group is one direct group request");

        // The people list from POLICY is copied into an ArrayList before Steve is appended; Steve
        // belongs to both builders and friends.
        ArrayList<ClaimPolicy.Person> people = new ArrayList<>(POLICY.people());
        people.add(new ClaimPolicy.Person("steve", "Steve", List.of("builders", "friends"), Map.of()));
        // Answering with the add request's id makes the screen accept the updated policy.
        screen.apply(new ClaimPolicySnapshotPayload(request.requestId(), "updated", true, true,
                0, ClaimPermission.defaultMemberRights(), POLICY.withPeople(people), rules()));
        renderAt(screen, 0, 0);
        // After the acknowledgement the list must show both members although "Nobody" was typed,
        // Steve must be selected and the name box empty.
        check(keys(screen).equals(List.of("user", "steve"))
                        && field(screen, "selectedMember").equals("steve")
                        && ((class_342) field(screen, "name")).method_1882().isEmpty(),
                "Successful addition reveals and selects the new member, even after filtering");

        screen.method_25410(class_310.method_1551(), width, height);
        // replyWithPolicy keeps Steve in the answer after method_25410; plain reply would send
        // POLICY without him.
        replyWithPolicy(screen, POLICY.withPeople(people));
        renderAt(screen, 0, 0);
        check((Boolean) field(screen, "memberships") && field(screen, "selectedMember").equals("steve"),
                "Membership view and selection survive resize");
        press(screen, "remove");
        request = (ClaimPolicyActionPayload) field(screen, "pendingRequest");
        // Removal is a GROUP_MEMBER request with the player as subject, the current group as key
        // and "false" as value.
        check(request.action() == ClaimPolicyActionPayload.Action.GROUP_MEMBER
                        && request.subject().equals("steve")
                        && request.key().equals("builders")
                        && request.value().equals("false"),
                "Remove targets only the selected player's current group");
        replyWithPolicy(screen, POLICY.withPeople(people));

        // Toggling membership back must restore the group-name draft typed before the member view
        // opened.
        press(screen, "membership");
        renderAt(screen, 0, 0);
        check(((class_342) field(screen, "name")).method_1882().equals("Keep group draft"),
                "Returning to group rights restores the separate group-name draft");
        click(screen, "people");
        renderAt(screen, 0, 0);
        // On the People tab the scope button label must include the group name Builders.
        check(((class_4185) field(screen, "scope")).method_25369().getString().contains("Builders"),
                "The person's groups are visible directly in their heading");
        click(screen, "groups");
        renderAt(screen, 0, 0);
        press(screen, "membership");

        // A non-editable reply must disable both add and remove in the member view.
        reply(screen, false, 0);
        renderAt(screen, 0, 0);
        check(!((class_4185) field(screen, "add")).field_22763
                        && !((class_4185) field(screen, "remove")).field_22763,
                "Revoked rights disable member mutations");
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class)
                .info("BETTER_CLAIM_GROUP_MEMBERS_UI_PASSED at {}x{}", width, height);
    }

    /**
     * Like reply with offset 0 and both flags true, but carries the given policy instead of
     * POLICY.
     */
    private static void replyWithPolicy(ClaimPolicyScreen screen, ClaimPolicy policy)
            throws ReflectiveOperationException {
        screen.apply(new ClaimPolicySnapshotPayload(((Integer) field(screen, "requestId")), "ok",
                true, true, 0, ClaimPermission.defaultMemberRights(), policy, rules()));
    }

    /**
     * Converts canvas coordinates to raw ones by multiplying by uiScale and rounding. Example: x
     * 46 at scale 1.5 gives 69. It calls method_16014 with those values, then method_25394 with a
     * new class_332 and a frame fraction of 0. The point (0, 0) serves in the checks as a place
     * outside the rows.
     */
    private static void renderAt(ClaimPolicyScreen screen, int x, int y) {
        int mx = Math.round(x * screen.uiScale());
        int my = Math.round(y * screen.uiScale());
        screen.method_16014(mx, my);
        class_332 graphics = new class_332(class_310.method_1551(),
                class_310.method_1551().method_22940().method_23000());
        screen.method_25394(graphics, mx, my, 0.0f);
    }

    /**
     * Clicks 8 units in from the row's top-left corner, scaled but not rounded, and asserts the
     * press was handled.
     */
    private static void clickRow(ClaimPolicyScreen screen, class_4185 row) {
        MouseButtonEvent event = new MouseButtonEvent(
                (row.method_46426() + 8) * screen.uiScale(),
                (row.method_46427() + 8) * screen.uiScale(), 0);
        check(inputClick(screen, event), "Rule click must reach the row");
        inputRelease(screen, event);
    }

    /**
     * Switches the game's input mode to field_41778 and back in finally. After clicking Doors it
     * hovers other rows and checks that the explained index follows the hover, that the request
     * and focus stay unchanged, and that leaving the list keeps the last hovered row. Under
     * field_41780 the focused row is explained, and a search that hides the focused row gives
     * index 0.
     */
    private static void checkHoverExplanation(int width, int height) throws ReflectiveOperationException {
        class_310 game = class_310.method_1551();
        class_8015 previousInput = game.method_48186();
        try {
            game.method_48185(class_8015.field_41778);
            // Opens on the Rights tab with the use category so doors, containers and interact are
            // listed; their indices come from keys.
            ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area(), ClaimPolicyScreen.Tab.RIGHTS);
            screen.method_25423(class_310.method_1551(), width, height);
            reply(screen, true, 0);
            category(screen, "use");
            class_4185[] rows = (class_4185[]) field(screen, "rows");
            int doors = keys(screen).indexOf("doors");
            int containers = keys(screen).indexOf("containers");
            int interact = keys(screen).indexOf("interact");
            renderAt(screen, rows[doors].method_46426() + 8, rows[doors].method_46427() + 8);
            clickRow(screen, rows[doors]);
            // method_25370 of the doors row must be true after the click.
            check(rows[doors].method_25370(), "Click must reproduce the retained door focus");
            Object pending = field(screen, "pendingRequest");
            // The sequence moves back and forth and includes the fixed index 5, so this case needs
            // at least six rows in the category.
            for (int hovered : new int[]{containers, interact, 5, doors, containers}) {
                renderAt(screen, rows[hovered].method_46426() + 8, rows[hovered].method_46427() + 8);
                check(((Integer) field(screen, "explained")) == hovered,
                        "Description must follow hover, regardless of focused row order");
                // == compares identity, so a new request object, even an equal one, fails the
                // check.
                check(field(screen, "pendingRequest") == pending && rows[doors].method_25370(),
                        "Reading descriptions must not change rights or focus");
            }
            renderAt(screen, 0, 0);
            // containers was hovered last; moving out of the list must keep it rather than fall
            // back to the clicked doors row.
            check(((Integer) field(screen, "explained")) == containers,
                    "Mouse leaving the list must not restore stale clicked focus");
            // With input mode field_41780 and nothing hovered, the explanation must switch to the
            // focused doors row.
            game.method_48185(class_8015.field_41780);
            renderAt(screen, 0, 0);
            check(((Integer) field(screen, "explained")) == doors,
                    "Keyboard focus must still explain its row when no row is hovered");
            ((class_342) field(screen, "search")).method_1852("containers");
            renderAt(screen, 0, 0);
            // The search leaves containers as the only result, at index 0, and hides the doors
            // row.
            check(((Integer) field(screen, "explained")) == 0 && !rows[doors].field_22764,
                    "Filtered-out focus must not override visible search results");
        } finally {
            game.method_48185(previousInput);
        }
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class).info("BETTER_CLAIM_HOVER_HELP_PASSED: clicked Doors, hovered Containers/Use/other rows, pending save, keyboard and hidden focus at {}x{}", width, height);
    }

    /**
     * Runs for every Tab in field_41778 mode. For each row it clicks to start a save, moves over
     * every row bottom to top, drags to another row, acknowledges the save and reapplies server
     * rules, checking after each step that the explained index points where expected. It ends by
     * locking a rule above row 4 and checking the explanation still names the same key.
     */
    private static void checkExplanationAfterSave(int width, int height) throws ReflectiveOperationException {
        class_310 game = class_310.method_1551();
        class_8015 previousInput = game.method_48186();
        try {
            game.method_48185(class_8015.field_41778);
            for (ClaimPolicyScreen.Tab tab : ClaimPolicyScreen.Tab.values()) {
                ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area(), tab);
                screen.method_25423(class_310.method_1551(), width, height);
                reply(screen, true, 0);
                // RULES uses the environment category and the other tabs use use, so each tab has
                // rows to click.
                category(screen, tab == ClaimPolicyScreen.Tab.RULES ? "environment" : "use");
                class_4185[] rows = (class_4185[]) field(screen, "rows");
                renderAt(screen, 0, 0);
                for (int clicked = 0; clicked < rows.length; clicked++) {
                    clickRow(screen, rows[clicked]);
                    // waiting must be true after each click; the hover and drag checks then run
                    // while the save is outstanding.
                    check((Boolean) field(screen, "waiting"), "Each test click must start a save: " + tab);
                    Object pending = field(screen, "pendingRequest");
                    for (int hovered = rows.length - 1; hovered >= 0; hovered--) {
                        // method_16014 alone, before any render, must already update explained.
                        screen.method_16014((rows[hovered].method_46426() + 8) * screen.uiScale(),
                                (rows[hovered].method_46427() + 8) * screen.uiScale());
                        check(((Integer) field(screen, "explained")) == hovered,
                                "Movement must update help immediately after any click: " + tab);
                        renderAt(screen, rows[hovered].method_46426() + 8, rows[hovered].method_46427() + 8);
                        check(((Integer) field(screen, "explained")) == hovered
                                        && rows[clicked].method_25370(),
                                "Rendering must prioritize hover over retained click focus: " + tab);
                    }
                    // The drag target is three rows on, wrapping at the end. Example: with 7 rows,
                    // clicking row 5 drags to (5 + 3) % 7 = 1.
                    int target = (clicked + 3) % rows.length;
                    MouseButtonEvent drag = new MouseButtonEvent(
                            (rows[target].method_46426() + 8) * screen.uiScale(),
                            (rows[target].method_46427() + 8) * screen.uiScale(), 0);
                    inputDrag(screen, drag, 0.0, 1.0);
                    check(((Integer) field(screen, "explained")) == target
                                    && field(screen, "pendingRequest") == pending,
                            "Dragging must update help without changing settings: " + tab);

                    ClaimPolicySnapshotPayload before = (ClaimPolicySnapshotPayload) field(screen, "snapshot");
                    ClaimPolicyActionPayload action = (ClaimPolicyActionPayload) pending;
                    // The acknowledgement applies the clicked value for RULES and RIGHTS; GROUPS
                    // and PEOPLE get the policy unchanged. The reply still uses the action's
                    // requestId, so it is accepted either way.
                    ClaimPolicy policy = switch (tab) {
                        case RULES -> before.policy().rule(action.key(), Boolean.parseBoolean(action.value()));
                        case RIGHTS -> before.policy().base(false, action.key(), Boolean.parseBoolean(action.value()));
                        default -> before.policy();
                    };
                    // Visitor rights, member rights and server rules are copied from the snapshot
                    // held before the save, so only the policy can differ.
                    screen.apply(new ClaimPolicySnapshotPayload(action.requestId(), "updated", true, true,
                            before.visitorRights(), before.memberRights(), policy, before.serverRules()));
                    renderAt(screen, 0, 0);
                    check(((Integer) field(screen, "explained")) == target,
                            "Save acknowledgement must preserve the last explanation: " + tab);
                    screen.applyServerRules(before.serverRules());
                    check(((Integer) field(screen, "explained")) == target,
                            "Server refresh must preserve the explanation: " + tab);
                }
                // Hovers row 4 and records its key before a lock that hides an earlier row, for
                // example five rows then four.
                renderAt(screen, rows[4].method_46426() + 8, rows[4].method_46427() + 8);
                String described = keys(screen).get(4);
                ClaimServerRules forced = tab == ClaimPolicyScreen.Tab.RULES
                        ? rules().change(ClaimRule.EXPLOSION_BLOCKS, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY))
                        : rules().changePermission(ClaimPermission.INTERACT, ClaimServerRules.Mode.DENY);
                screen.applyServerRules(forced);
                // explained must still point at the same key after the rows shift, so it refers to
                // the setting and not to a fixed slot.
                check(keys(screen).get((Integer) field(screen, "explained")).equals(described),
                        "Help must track its rule when preceding rows disappear: " + tab);
            }
        } finally {
            game.method_48185(previousInput);
        }
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class).info("BETTER_CLAIM_SAVE_HELP_PASSED: all four tabs, every visible click/hover combination, movement/drag, save replies and server refresh at {}x{}", width, height);
    }

    /**
     * Like reply but for the reset screen, with separate editable and owner flags and a chosen
     * status string.
     */
    private static void resetReply(ClaimPolicyResetScreen screen, boolean editable, boolean owner, String status,
            int offset) throws ReflectiveOperationException {
        screen.apply(new ClaimPolicySnapshotPayload(((Integer) field(screen, "requestId")) + offset,
                status, editable, owner, 0, ClaimPermission.defaultMemberRights(), POLICY, rules()));
    }

    /**
     * Installs the addon fixtures as the server catalog, then per tab checks the addon row's
     * presence, its label in the current language, the click's key and action, a search on the
     * full key, and hiding under locks with live restore. It also checks that clearing the catalog
     * drops the rows. Admin, read-only and ClaimClientState.clear cases follow, and the finally
     * block leaves an empty catalog.
     */
    private static void checkAddonEditor(int width, int height) throws ReflectiveOperationException {
        List<ClaimAddonSetting> definitions = ClaimReferenceAddonFixtures.definitions();
        ClaimAddonSetting hand = ClaimReferenceAddonFixtures.HAND;
        ClaimAddonSetting areaRule = ClaimReferenceAddonFixtures.AREA;
        ClaimAddonCatalogPayload empty = new ClaimAddonCatalogPayload(List.of());
        class_310 game = class_310.method_1551();
        try {
            ClaimClientState.applyAddonCatalog(new ClaimAddonCatalogPayload(definitions));
            for (ClaimPolicyScreen.Tab tab : ClaimPolicyScreen.Tab.values()) {
                ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area(), tab);
                screen.method_25423(class_310.method_1551(), width, height);
                reply(screen, true, 0);
                category(screen, "addons");
                renderAt(screen, 0, 0);
                // Area rules list the AREA fixture; the three other tabs list HAND.
                String key = tab == ClaimPolicyScreen.Tab.RULES ? areaRule.key() : hand.key();
                check(keys(screen).contains(key), "Server addon metadata must populate every applicable editor: " + tab);
                class_4185[] rows = (class_4185[]) field(screen, "rows");
                int slot = keys(screen).indexOf(key);
                // The expected name comes from in() with game.field_1690.field_1883, the same
                // value the row label is checked against.
                String name = (tab == ClaimPolicyScreen.Tab.RULES ? areaRule : hand).name().in(game.field_1690.field_1883);
                check(rows[slot].method_25369().getString().contains(name), "Addon rows must use the current language");
                clickRow(screen, rows[slot]);
                ClaimPolicyActionPayload packet = (ClaimPolicyActionPayload) field(screen, "pendingRequest");
                check(packet.key().equals(key), "Click must send the namespaced setting ID");
                // The expected action depends on the tab. The switch expression has no default, so
                // a new Tab constant would need its own case here.
                check(packet.action() == switch (tab) {
                    case RULES -> ClaimPolicyActionPayload.Action.RULE;
                    case RIGHTS -> ClaimPolicyActionPayload.Action.BASE_RIGHT;
                    case GROUPS -> ClaimPolicyActionPayload.Action.GROUP_RIGHT;
                    case PEOPLE -> ClaimPolicyActionPayload.Action.PERSON_RIGHT;
                }, "Addon click must use its selected scope");
                // The pending save is answered before the search and lock checks.
                reply(screen, true, 0);

                class_342 search = (class_342) field(screen, "search");
                search.method_1852(key);
                check(keys(screen).equals(List.of(key)), "Search must match full addon ID");
                search.method_1852("");

                // Every catalog definition is put in DENY mode on top of the baseline rules.
                ClaimServerRules locked = rules();
                for (ClaimAddonSetting definition : definitions) {
                    locked = locked.changeAddon(definition, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY));
                }
                screen.applyServerRules(locked);
                renderAt(screen, 0, 0);
                // With all addons locked, the addons category must be empty and categories[6]
                // hidden.
                check(categoryKeys(screen, "addons").isEmpty()
                                && !((class_4185[]) field(screen, "categories"))[6].field_22764,
                        "Server locks must hide all addon controls and the empty category: " + tab);
                screen.applyServerRules(rules());
                // category is set to addons again after unlocking before the rows are checked.
                category(screen, "addons");
                renderAt(screen, 0, 0);
                check(keys(screen).contains(key), "Unlock must restore addon controls live");

                ClaimClientState.applyAddonCatalog(empty);
                screen.catalogChanged();
                renderAt(screen, 0, 0);
                // catalogChanged must drop cached addon rows once the catalog is empty.
                check(categoryKeys(screen, "addons").isEmpty(), "Removed addon catalog must invalidate cached rows");
                // The catalog is restored for the next tab's pass.
                ClaimClientState.applyAddonCatalog(new ClaimAddonCatalogPayload(definitions));
            }

            // Admin editor on the Rights tab; clicking its first addon row must give
            // ADMIN_PERMISSION for HAND with subject "ALLOW".
            ClaimPolicyScreen admin = new ClaimPolicyScreen(null, null, ClaimPolicyScreen.Tab.RIGHTS);
            admin.method_25423(class_310.method_1551(), width, height);
            reply(admin, true, 0);
            category(admin, "addons");
            renderAt(admin, 0, 0);
            clickRow(admin, ((class_4185[]) field(admin, "rows"))[0]);
            ClaimPolicyActionPayload change = (ClaimPolicyActionPayload) field(admin, "pendingRequest");
            check(change.action() == ClaimPolicyActionPayload.Action.ADMIN_PERMISSION
                            && change.key().equals(hand.key())
                            && change.subject().equals("ALLOW"),
                    "Admin addon controls must cycle the server mode");

            ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
            game.method_1507(screen);
            screen.method_25410(class_310.method_1551(), width, height);
            reply(screen, true, 0);
            click(screen, "server_overview");
            ClaimPolicyScreen readonly = (ClaimPolicyScreen) game.field_1755;
            readonly.method_25410(class_310.method_1551(), width, height);
            reply(readonly, true, 0);
            click(readonly, "rights");
            // HAND is locked with DENY, so the read-only overview must list exactly that key, with
            // its row's field_22763 false.
            readonly.applyServerRules(rules().changeAddon(hand, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
            category(readonly, "addons");
            renderAt(readonly, 0, 0);
            check(keys(readonly).equals(List.of(hand.key()))
                            && !((class_4185[]) field(readonly, "rows"))[0].field_22763,
                    "Fixed addon policy must remain readable under Server policies");
            // clear must also empty addonSettings.
            ClaimClientState.clear();
            check(ClaimClientState.addonSettings().isEmpty(),
                    "Disconnect must discard previous server's addon catalog");
        } finally {
            ClaimClientState.applyAddonCatalog(empty);
        }
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class).info("BETTER_CLAIM_ADDON_UI_PASSED: server catalog, translations, all scopes, search, live locks/unlock, admin, readonly and disconnect at {}x{}", width, height);
    }

    /**
     * Targets a button by field name rather than by label. Unlike click it does not assert that
     * the press was handled, so a disabled button can be pressed to show that nothing happens.
     */
    private static void press(ScaledClaimScreen screen, String name) throws ReflectiveOperationException {
        class_4185 button = (class_4185) field(screen, name);
        float scale = screen.uiScale();
        MouseButtonEvent event = new MouseButtonEvent(
                (button.method_46426() + button.method_25368() / 2.0) * scale,
                (button.method_46427() + button.method_25364() / 2.0) * scale, 0);
        inputClick(screen, event);
        inputRelease(screen, event);
    }

    /**
     * Drives ClaimPolicyResetScreen from an editor with a search and name draft. It covers
     * opening, stale and accepted replies, scope toggles across method_25410, cancel, a confirmed
     * and duplicated reset, and the limits for managers and revoked access. It ends with the admin
     * factory reset and a bounds check with a 26-unit margin.
     */
    private static void checkReset(int width, int height) throws ReflectiveOperationException {
        class_310 game = class_310.method_1551();
        ClaimPolicyScreen editor = new ClaimPolicyScreen(null, area());
        game.method_1507(editor);
        editor.method_25410(class_310.method_1551(), width, height);
        reply(editor, true, 0);
        ((class_342) field(editor, "search")).method_1852("raids");
        ((class_342) field(editor, "name")).method_1852("Draft group");
        click(editor, "reset");
        check(game.field_1755 instanceof ClaimPolicyResetScreen, "Reset must open confirmation first");
        ClaimPolicyResetScreen reset = (ClaimPolicyResetScreen) game.field_1755;
        reset.method_25410(class_310.method_1551(), width, height);
        // Opening confirmation must only send GET, and confirm stays disabled until a reply
        // authorizes it.
        check(((ClaimPolicyActionPayload) field(reset, "pendingRequest")).action()
                == ClaimPolicyActionPayload.Action.GET, "Opening confirmation must only read policy");
        check(!((class_4185) field(reset, "confirm")).field_22763, "Confirm waits for server authorization");
        // The -1 offset reply must leave snapshot null, as in the editor.
        resetReply(reset, true, true, "ok", -1);
        check(field(reset, "snapshot") == null, "Stale confirmation replies must be ignored");
        resetReply(reset, true, true, "ok", 0);
        check(!((Boolean) field(reset, "groups")) && !((Boolean) field(reset, "people")),
                "Optional reset scopes must start unchecked");
        // Toggles groups, then method_25410 and a new reply; groups must stay true and people
        // false.
        press(reset, "groupButton");
        reset.method_25410(class_310.method_1551(), width, height);
        resetReply(reset, true, true, "ok", 0);
        check(((Boolean) field(reset, "groups")) && !((Boolean) field(reset, "people")),
                "Chosen scope must survive resize independently");

        // The cancel button's translation key is better_claim.policy.reset_cancel; cancelling must
        // return to the editor without sending RESET.
        click(reset, "reset_cancel");
        check(game.field_1755 == editor && ((ClaimPolicyActionPayload) field(reset, "pendingRequest")).action()
                == ClaimPolicyActionPayload.Action.GET, "Cancel must never send a reset");
        check(((class_342) field(editor, "search")).method_1882().equals("raids")
                && ((class_342) field(editor, "name")).method_1882().equals("Draft group"),
                "Confirmation navigation must preserve editor drafts and search");

        // After returning, the editor gets a reply before reset is clicked again.
        reply(editor, true, 0);
        click(editor, "reset");
        reset = (ClaimPolicyResetScreen) game.field_1755;
        reset.method_25410(class_310.method_1551(), width, height);
        resetReply(reset, true, true, "ok", 0);
        press(reset, "personButton");
        press(reset, "confirm");
        ClaimPolicyActionPayload request = (ClaimPolicyActionPayload) field(reset, "pendingRequest");
        // With only the person scope chosen, the RESET request carries "false" as subject and
        // "true" as key, "confirm" as value, and the id of area().
        check(request.action() == ClaimPolicyActionPayload.Action.RESET
                        && request.subject().equals(String.valueOf(false))
                        && request.key().equals(String.valueOf(true))
                        && request.value().equals("confirm")
                        && request.areaId().equals(area().id()),
                "Confirmed reset must send exact area identity and selected scope");
        // A second press on confirm must leave pendingRequest equal to the first reset request.
        press(reset, "confirm");
        check(request.equals(field(reset, "pendingRequest")), "Double clicks must not send duplicate resets");
        // Status rules_reset on the current request must return to the editor.
        resetReply(reset, true, true, "rules_reset", 0);
        check(game.field_1755 == editor, "Successful reset must return to the editor");

        reply(editor, true, 0);
        click(editor, "reset");
        reset = (ClaimPolicyResetScreen) game.field_1755;
        reset.method_25410(class_310.method_1551(), width, height);
        // Editable but owner false: confirm enabled, both scope buttons disabled.
        resetReply(reset, true, false, "ok", 0);
        check(((class_4185) field(reset, "confirm")).field_22763
                        && !((class_4185) field(reset, "groupButton")).field_22763
                        && !((class_4185) field(reset, "personButton")).field_22763,
                "Managers may reset basic rules but not sharing exceptions");
        // A non-editable not_owner reply must disable confirm; pressing it afterwards must leave
        // pendingRequest unchanged.
        resetReply(reset, false, false, "not_owner", 0);
        request = (ClaimPolicyActionPayload) field(reset, "pendingRequest");
        press(reset, "confirm");
        check(!((class_4185) field(reset, "confirm")).field_22763 && request.equals(field(reset, "pendingRequest")),
                "Revoked permissions must disable reset");

        // Admin editor without an area: the reset screen hides both scope buttons and sends
        // ADMIN_RESET with empty subject and key.
        ClaimPolicyScreen admin = new ClaimPolicyScreen(null, null);
        game.method_1507(admin);
        admin.method_25410(class_310.method_1551(), width, height);
        reply(admin, true, 0);
        click(admin, "reset");
        reset = (ClaimPolicyResetScreen) game.field_1755;
        reset.method_25410(class_310.method_1551(), width, height);
        resetReply(reset, true, true, "ok", 0);
        check(!((class_4185) field(reset, "groupButton")).field_22764
                        && !((class_4185) field(reset, "personButton")).field_22764,
                "Factory reset must hide area options");
        press(reset, "confirm");
        request = (ClaimPolicyActionPayload) field(reset, "pendingRequest");
        check(request.action() == ClaimPolicyActionPayload.Action.ADMIN_RESET
                        && request.subject().isEmpty() && request.key().isEmpty()
                        && request.value().equals("confirm"),
                "Factory reset must send only an admin confirmation");
        // Same bounds rule as the editor but with a 26-unit side margin.
        for (class_364 child : reset.method_25396()) {
            if (child instanceof class_339 widget) {
                check(widget.method_46426() >= 26
                                && widget.method_46426() + widget.method_25368() <= reset.canvasWidth() - 26
                                && widget.method_46427() + widget.method_25364() < reset.canvasHeight() - 38,
                        "Confirmation controls must stay inside the frame");
            }
        }
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class)
                .info("BETTER_CLAIM_RESET_UI_PASSED: explicit confirmation, cancel, selected scope, resize, authorization, stale replies and duplicate suppression at {}x{}", width, height);
    }

    /**
     * Locks PLACE and checks that every user tab hides place and plant but keeps break, and that a
     * locked environment rule disappears. Locking every permission must leave the rights list
     * empty, reset the page to 0 and keep the name draft. Releasing must bring place back live,
     * and an admin editor must keep every control under the same locks.
     */
    private static void checkServerControls(int width, int height) throws ReflectiveOperationException {
        ClaimPolicyScreen screen = new ClaimPolicyScreen(null, area());
        screen.method_25423(class_310.method_1551(), width, height);
        reply(screen, true, 0);
        ClaimServerRules locked = rules().changePermission(ClaimPermission.PLACE, ClaimServerRules.Mode.DENY);
        for (String tab : List.of("rights", "groups", "people")) {
            click(screen, tab);
            screen.applyServerRules(locked);
            check(!keys(screen).contains("place") && !keys(screen).contains("plant")
                            && keys(screen).contains("break"),
                    "Every user tab must hide locked rights and inherited details");
        }
        // The lock is also written to ClaimClientState before the rules-tab checks; both the
        // screen and the global state receive each update afterwards.
        ClaimClientState.applyServerRules(locked);
        click(screen, "rules");
        category(screen, "environment");
        screen.applyServerRules(locked.change(ClaimRule.RAIDS, new ClaimServerRules.Setting(false, ClaimServerRules.Mode.DENY)));
        check(!keys(screen).contains("raids"), "Server-controlled environment rules must be hidden too");
        click(screen, "rights");
        class_342 draft = (class_342) field(screen, "name");
        draft.method_1852("Draft stays");
        Field page = ClaimPolicyScreen.class.getDeclaredField("page");
        page.setAccessible(true);
        // Page 8 is written directly so emptying the list must pull the page back to 0.
        page.set(screen, 8);
        for (ClaimPermission p : ClaimPermission.values()) locked = locked.changePermission(p, ClaimServerRules.Mode.DENY);
        screen.applyServerRules(locked);
        ClaimClientState.applyServerRules(locked);
        check(keys(screen).isEmpty() && ((Integer) field(screen, "page")) == 0,
                "Removing the last visible rights must clamp pagination safely");
        // draft is the widget read before the update, and its text must be unchanged.
        check(draft.method_1882().equals("Draft stays"), "Live updates must preserve drafts");
        screen.applyServerRules(rules());
        ClaimClientState.applyServerRules(rules());
        check(keys(screen).contains("place"), "Released rights must return without reopening the menu");
        // The admin editor gets the all-permissions lock and must still list place, break and
        // plant.
        ClaimPolicyScreen admin = new ClaimPolicyScreen(null, null);
        admin.method_25423(class_310.method_1551(), width, height);
        reply(admin, true, 0);
        click(admin, "rights");
        admin.applyServerRules(locked);
        check(keys(admin).containsAll(List.of("place", "break", "plant")),
                "Administrator must retain all controls when users cannot edit any");
        // Leaves empty global server rules for whatever runs next.
        ClaimClientState.applyServerRules(ClaimServerRules.EMPTY);
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class)
                .info("BETTER_CLAIM_SERVER_PERMISSION_UI_PASSED: hiding in every user editor, admin access, live release, empty pages and drafts at {}x{}", width, height);
    }

    /**
     * Opens ClaimSettingsScreen with unsaved name and member drafts. Each of the four policy links
     * must open the editor on the matching tab and a starting category, resolve a subject for
     * groups and people, and return with drafts intact. It also checks bounds and which links a
     * manager area enables, and that a revoked area keeps its links from opening the editor.
     */
    private static void checkOverview(int width, int height) throws ReflectiveOperationException {
        class_310 game = class_310.method_1551();
        ClaimSettingsScreen overview = new ClaimSettingsScreen(null, area());
        game.method_1507(overview);
        overview.method_25410(class_310.method_1551(), width, height);
        ((class_342) field(overview, "nameBox")).method_1852("Unsaved area name");
        ((class_342) field(overview, "memberBox")).method_1852("Alex");

        for (String tab : List.of("rights", "rules", "groups", "people")) {
            click(overview, tab);
            check(game.field_1755 instanceof ClaimPolicyScreen, "Overview links must open the central editor");
            ClaimPolicyScreen editor = (ClaimPolicyScreen) game.field_1755;
            editor.method_25410(class_310.method_1551(), width, height);
            reply(editor, true, 0);
            // The editor's tab field, compared as text ignoring case, must match the link label.
            check(field(editor, "tab").toString().equalsIgnoreCase(tab),
                    "Overview must open the requested section directly");
            // Rules open in animals; the other sections open in building.
            check(field(editor, "category").equals(tab.equals("rules") ? "animals" : "building"),
                    "Direct links must start in a useful category");
            if (tab.equals("groups") || tab.equals("people")) {
                check(!field(editor, "subject").equals(""),
                        "Saved groups and people must resolve after opening directly");
            }
            editor.method_25419();
            check(game.field_1755 == overview, "Back must return to the same area overview");
            overview.method_25410(class_310.method_1551(), width, height);
            check(((class_342) field(overview, "nameBox")).method_1882().equals("Unsaved area name")
                            && ((class_342) field(overview, "memberBox")).method_1882().equals("Alex"),
                    "Navigation must retain name and sharing drafts");
        }

        for (class_364 child : overview.method_25396()) {
            if (child instanceof class_339 widget) {
                check(widget.method_46426() >= 12
                                && widget.method_46426() + widget.method_25368() <= overview.canvasWidth() - 12
                                && widget.method_46427() + widget.method_25364() < overview.canvasHeight() - 38,
                        "Overview controls must fit the frame");
            }
        }

        ClaimAreaSnapshotPayload.Area ownerArea = area();
        ClaimAreaSnapshotPayload.Area managerArea = new ClaimAreaSnapshotPayload.Area(ownerArea.dimension(),
                ownerArea.id(), ownerArea.chunks(), true, false,
                ownerArea.claim(), ownerArea.welcomeStyle());
        ClaimSettingsScreen managerOverview = new ClaimSettingsScreen(null, managerArea);
        // The manager area differs from the owner area only in its fifth argument; policyButtons 0
        // and 1 must be enabled and 2 and 3 disabled.
        managerOverview.method_25423(class_310.method_1551(), width, height);
        class_4185[] links = (class_4185[]) field(managerOverview, "policyButtons");
        check(links[0].field_22763 && links[1].field_22763
                        && !links[2].field_22763 && !links[3].field_22763,
                "Managers may open rules but cannot manage custom groups or people");
        // Answers the overview's current request with status not_owner and no areas; poll lets the
        // overview pick it up, after which clicking rights must keep the overview as the current
        // screen.
        ClaimClientState.applyAreas(new ClaimAreaSnapshotPayload(((Integer) field(overview, "requestId")), 0, 0,
                "not_owner", List.of()));
        overview.poll();
        click(overview, "rights");
        check(game.field_1755 == overview, "A stale navigation button must not open a revoked area");
        org.slf4j.LoggerFactory.getLogger(ClaimReferencePolicyInputTest.class)
                .info("BETTER_CLAIM_OVERVIEW_UI_PASSED: direct section links, correct categories, back navigation, drafts, revocation and bounds at {}x{}", width, height);
    }

    /**
     * Unpacks the event's x, y and button into method_25402; the three helpers take
     * MouseButtonEvent only to carry these values.
     */
    private static boolean inputClick(ScaledClaimScreen screen, MouseButtonEvent event) {
        return screen.method_25402(event.x(), event.y(), event.button());
    }

    private static boolean inputRelease(ScaledClaimScreen screen, MouseButtonEvent event) {
        return screen.method_25406(event.x(), event.y(), event.button());
    }

    private static boolean inputDrag(ScaledClaimScreen screen, MouseButtonEvent event, double dx, double dy) {
        return screen.method_25403(event.x(), event.y(), event.button(), dx, dy);
    }

    /**
     * Total number of check calls made so far in this JVM run.
     */
    static int assertionCount() { return checks; }

    /**
     * The counter is incremented before the test, so a failing check is counted too; the thrown
     * message is the check's description.
     */
    private static void check(boolean value, String message) {
        checks++;
        if (!value) throw new IllegalStateException(message);
    }
}
