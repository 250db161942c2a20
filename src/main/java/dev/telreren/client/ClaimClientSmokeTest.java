/*
 * Runs a one-time client self-check from the client tick and then captures a series of preview
 * screenshots before stopping the game. The first tick that finds a screen open and no overlay
 * runs every check method: it builds the claim map, area list, area settings, welcome and admin
 * screens, drives them with synthetic scaled mouse and keyboard events, and reads their private
 * fields and methods by reflection to confirm results. Each check passes a boolean to check, which
 * throws on failure, so the success log lines appear only when every check before them returned.
 * Later ticks use the shared static counters to take one screenshot per stage, open the next
 * preview, and call stop after the last stage. All fixtures go through ClaimClientState, so each
 * check clears that shared state before or after it runs.
 */
package dev.telreren.client;

import com.mojang.logging.LogUtils;

import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimAreaActionPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Automated, run-once-per-session test for every click mode and the map panel's size. */
final class ClaimClientSmokeTest {
    /**
     * Set on the first qualifying tick, before any check runs, so every later tick goes to the
     * screenshot branch and the checks run only once.
     */
    private static boolean ran;
    /**
     * Ticks since the current preview was opened; the screenshot is requested on tick 10 and the
     * next stage may start from tick 12 once the file is saved.
     */
    private static int renderTicks;
    /**
     * Written by the screenshot callback and read by tick; volatile makes that write visible to
     * tick whichever thread runs the callback.
     */
    private static volatile boolean screenshotSaved;
    /**
     * Index of the preview now on screen; stage 0 is the map opened after the checks, and the run
     * stops after stage 42 has been captured.
     */
    private static int captureStage;

    private ClaimClientSmokeTest() {}

    /**
     * Called every client tick. Until ran is set it does nothing but wait for a usable screen; the
     * first usable tick runs the checks, and every later one advances the capture sequence.
     */
    static void tick(net.minecraft.client.Minecraft minecraft) {
        // Nothing happens while no screen is open or an overlay is drawn over it, so both the
        // checks and the screenshot counter wait for a visible screen.
        if (minecraft.gui.screen() == null || minecraft.gui.overlay() != null) return;
        if (ran) {
            renderTicks++;
            // Compared with ==, so exactly one screenshot is requested per stage, after the screen
            // has had ten ticks on display.
            if (renderTicks == 10) {
                // The file name comes from the stage, and the branch order decides overlapping
                // ranges: stage 2 gives "areas", 29 gives "hint-29", 34 gives "addon-34" and 40
                // gives "safety-40". Stages 10 to 27 fall through to "policy-". In marker-preview
                // mode one fixed hover name is used instead.
                net.minecraft.client.Screenshot.grab(minecraft.gameDirectory,
                        Boolean.getBoolean("telreren.markerPreview") ? "better-claim-0.4.4-hover.png"
                        : "better-claim-0.4.0-" + (captureStage == 0 ? "menu"
                          : captureStage == 1 ? "markers" : captureStage == 2 ? "areas"
                          : captureStage == 3 ? "overview"
                          : captureStage == 4 ? "welcome" : captureStage == 5 ? "admin-items"
                          : captureStage == 6 ? "admin-loaders" : captureStage == 7 ? "areas-empty"
                          : captureStage == 8 ? "welcome-hud" : captureStage == 9 ? "fonts"
                          : captureStage >= 36 ? "safety-" + captureStage
                          : captureStage >= 33 ? "addon-" + captureStage
                          : captureStage == 31 ? "rule-description"
                          : captureStage == 32 ? "area-description"
                          : captureStage >= 28 ? "hint-" + captureStage
                          : "policy-" + captureStage) + ".png",
                        minecraft.gameRenderer.mainRenderTarget(), 1,
                        message -> screenshotSaved = true);
            }
            // After each screenshot, open the next preview or stop the game.
            if (screenshotSaved && renderTicks >= 12) {
                // The next stage starts only while more stages remain and marker-preview mode is
                // off; otherwise the game is stopped below.
                if (captureStage != 42 && !Boolean.getBoolean("telreren.markerPreview")) {
                    // Reset the flag and the counter so the new stage waits its own ten ticks
                    // before the next capture.
                    captureStage++; screenshotSaved = false; renderTicks = 0;
                    // Stages 1, 8 and 9 are plain render previews that need no fixture data or
                    // reflection.
                    if (captureStage == 1) {
                        minecraft.gui.setScreen(new MarkerPreview()); return;
                    } else if (captureStage == 8) {
                        minecraft.gui.setScreen(new WelcomePreview()); return;
                    } else if (captureStage == 9) {
                        minecraft.gui.setScreen(new FontPreview()); return;
                    } else try {
                        // Stage 41 opens a fresh map and then applies the reservation, selection
                        // and preview fixture to it, so the capture shows pending reservations
                        // next to a new selection.
                        if (captureStage == 41) {
                            ClaimMapScreen map = new ClaimMapScreen();
                            minecraft.gui.setScreen(map); parallelMapFixture(map); return;
                        }
                        // Stage 36 switches the admin screen to its safety tab through a private
                        // method, because the tab has no public entry point here.
                        if (captureStage == 36) {
                            ClaimAdminScreen admin = new ClaimAdminScreen(new AdminSnapshotPayload(
                                    true, true, 500, 0, 10, true, true, true));
                            minecraft.gui.setScreen(admin);
                            java.lang.reflect.Method safety = ClaimAdminScreen.class.getDeclaredMethod("safetyPage");
                            safety.setAccessible(true); safety.invoke(admin); return;
                        }
                        // Stage 37 starts from cleared state and installs a snapshot and four
                        // reserved cells before the map opens, so the new screen reads them when
                        // it is built.
                        if (captureStage == 37) {
                            ClaimClientState.clear();
                            ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                                    0, 0, 0, 0, "minecraft:overworld", 2, 500, 0, false, List.of()));
                            ClaimClientState.applyReservations(new dev.telreren.network.ClaimReservationPayload(
                                    "minecraft:overworld", 31, 0, 2, 4, List.of(
                                    new dev.telreren.network.ClaimReservationPayload.Cell(0, 0, "Alex", 31),
                                    new dev.telreren.network.ClaimReservationPayload.Cell(1, 0, "Alex", 31),
                                    new dev.telreren.network.ClaimReservationPayload.Cell(0, 1, "Alex", 60),
                                    new dev.telreren.network.ClaimReservationPayload.Cell(1, 1, "Alex", 60))));
                            minecraft.gui.setScreen(new ClaimMapScreen()); return;
                        }
                        // Reached by stages 31 to 35, 38 to 40 and 42, because 36, 37 and 41
                        // returned above; the policy preview helper decides what these stages
                        // show.
                        if (captureStage >= 31) { ClaimPolicyClientSmokeTest.preview(minecraft, captureStage); return; }
                        // Stages 28 to 30 wrap a real screen in HintPreview so that a hover hint
                        // appears in the capture.
                        if (captureStage >= 28) { minecraft.gui.setScreen(new HintPreview(captureStage)); return; }
                        // Only stages 2 to 7 reach this block, since 1, 8 and 9 returned earlier.
                        if (captureStage < 10) {
                            // Stage 2 fills the area list with four example areas; two share a
                            // name with different counts and one lives in the Nether, because
                            // exampleArea picks that dimension for id 3.
                            if (captureStage == 2) {
                                ClaimAreasScreen areas = new ClaimAreasScreen(new ClaimMapScreen());
                                minecraft.gui.setScreen(areas);
                                List<dev.telreren.network.ClaimAreaSnapshotPayload.Area> demo = List.of(
                                        exampleArea("Home", false, 12, 0),
                                        exampleArea("Schloss am Meer", false, 28, 1),
                                        exampleArea("Schloss am Meer", false, 3, 2),
                                        exampleArea("Nether-Farm", false, 8, 3));
                                // The reply reuses the screen's private requestId, so the screen
                                // accepts it as the answer to its current request rather than
                                // dropping it as stale.
                                ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                                        (int) field(areas, "requestId"), 0, 4, "ok", demo));
                                // The tick lets the screen take in the reply that was just applied
                                // before the screenshot counter starts.
                                areas.tick(); return;
                            }
                            // Stage 3 casts the current screen to the areas screen, so it depends
                            // on stage 2 having left that screen open.
                            if (captureStage == 3) {
                                ClaimSettingsScreen settings = new ClaimSettingsScreen(
                                        (ClaimAreasScreen) minecraft.gui.screen(),
                                        exampleArea("Home", false, 12, 0));
                                minecraft.gui.setScreen(settings);
                                // The screen's pending request is answered with the Home area
                                // first, and only then does a fresh GET go out.
                                replySettings(settings, exampleArea("Home", false, 12, 0), "ok");
                                settings.send(ClaimAreaActionPayload.Action.GET, ""); return;
                            }
                            // Stage 4 builds on the settings screen left open by stage 3. The
                            // title font is stepped forward three times and the subtitle font once
                            // before the capture.
                            if (captureStage == 4) {
                                ClaimWelcomeScreen welcome = new ClaimWelcomeScreen((ClaimSettingsScreen) minecraft.gui.screen());
                                minecraft.gui.setScreen(welcome);
                                for (int i = 0; i < 3; i++) clickWidget(welcome, "titleFontNext");
                                clickWidget(welcome, "subtitleFontNext");
                                return;
                            }
                            // Stage 5 opens the admin screen with an item payment of three
                            // diamonds for claims and an XP payment for loaders, using the longer
                            // snapshot constructor.
                            if (captureStage == 5) {
                                dev.telreren.claim.ClaimPayment itemPayment =
                                        new dev.telreren.claim.ClaimPayment(
                                                dev.telreren.claim.ClaimPayment.Mode.ITEM, 100,
                                                "minecraft:diamond", 3);
                                minecraft.gui.setScreen(new ClaimAdminScreen(new AdminSnapshotPayload(
                                        true, true, 128, itemPayment, 10, true, true, true, false, 4,
                                        dev.telreren.claim.ClaimPayment.xp(100), 0, true)));
                                return;
                            }
                            // Stage 6 reuses the admin screen from stage 5 and calls its private
                            // page method with true, which the admin check uses to reach the
                            // loader page.
                            if (captureStage == 6) {
                                java.lang.reflect.Method page = ClaimAdminScreen.class
                                        .getDeclaredMethod("page", boolean.class);
                                page.setAccessible(true); page.invoke(minecraft.gui.screen(), true);
                                return;
                            }
                            // Stage 7 shows the area list with an accepted reply that holds no
                            // areas.
                            ClaimAreasScreen empty = new ClaimAreasScreen(new ClaimMapScreen());
                            minecraft.gui.setScreen(empty);
                            ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                                    (int) field(empty, "requestId"), 0, 0, "ok", List.of()));
                            empty.tick(); return;
                        }
                        // Stages 10 to 27 are left entirely to the policy preview helper.
                        ClaimPolicyClientSmokeTest.preview(minecraft, captureStage); return;
                    } catch (ReflectiveOperationException exception) {
                        // A missing field or method stops the capture run with an unchecked
                        // exception instead of skipping the stage silently.
                        throw new IllegalStateException(exception);
                    }
                }
                // Reached after the screenshot of stage 42, or after the single hover capture in
                // marker-preview mode.
                minecraft.stop();
            }
            // Every tick after the first returns here, so the checks below never run twice.
            return;
        }
        // Set before the checks, so a check that throws does not make the next tick run them
        // again.
        ran = true;
        // Marker-preview mode skips all checks and only captures the hover contrast screen.
        if (Boolean.getBoolean("telreren.markerPreview")) {
            minecraft.gui.setScreen(new HoverPreview()); return;
        }
        try {
            // Each per-size check runs at three GUI sizes, with the shared client state cleared
            // first so no fixture carries over from the previous group.
            for (int[] size : new int[][]{{720, 440}, {360, 220}, {1280, 720}}) {
                ClaimClientState.clear();
                checkScreen(size[0], size[1]);
                checkLoaders(size[0], size[1]);
                checkPan(size[0], size[1]);
                checkAreas(size[0], size[1]);
                checkServerLoaders(size[0], size[1]);
                checkParallelMap(size[0], size[1]);
            }
            // These checks handle their own sizes; checkSafetyAdmin loops over three sizes itself.
            checkAdminTyping();
            checkSafetyAdmin();
            checkServerOwner();
            ClaimPolicyClientSmokeTest.checkSizes();
            // These lines are printed only after every check has returned, because any failure
            // throws before reaching them.
            LogUtils.getLogger().info(
                    "BETTER_CLAIM_CLIENT_SMOKE_PASSED: left selection, right pan, rectangle, buttons "
                            + "and non-pausing screens at three sizes");
            // Open the map in server-owner mode for the first screenshot.
            ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                    0, 0, 0, 0, "minecraft:overworld", 4, 128, 100, false, true, 6, 1, List.of()));
            // Loader state is applied before the map opens, so the screen that stage 0 captures is
            // built with it.
            ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                    false, 2, 4, 100));
            minecraft.gui.setScreen(new ClaimMapScreen());
            // Pressing the owner toggle puts the map into server-claim mode before the first
            // screenshot is taken.
            pressButton((ClaimMapScreen) minecraft.gui.screen(), "ownerButton",
                    ((ClaimMapScreen) minecraft.gui.screen()).uiScale());
            LogUtils.getLogger().info(
                    "BETTER_CLAIM_LOADERS_SMOKE_PASSED: separate selection, explicit unload, disabled UI "
                            + "and admin drafts");
            LogUtils.getLogger().info(
                    "BETTER_CLAIM_AREAS_SMOKE_PASSED: named selection, stale replies, search, "
                            + "remote settings, permission revocation and drafts at three sizes");
            LogUtils.getLogger().info(
                    "BETTER_CLAIM_PAYMENT_UI_PASSED: payment mode controls, independent item/XP drafts "
                            + "and stable rights refresh/save");
            LogUtils.getLogger().info(
                    "BETTER_CLAIM_SERVER_LOADER_UI_PASSED: hidden player controls, server admin access "
                            + "while paused, owner changes and separate admin switches at three sizes");
            LogUtils.getLogger().info(
                    "BETTER_CLAIM_PAN_SMOKE_PASSED: right/middle pan, all four modes, rollback, resize "
                            + "and server-owner visibility");
        } catch (ReflectiveOperationException exception) {
            // Reflection failures become unchecked, since tick cannot declare checked exceptions.
            throw new IllegalStateException("Cannot inspect the claim selection in the development test",
                    exception);
        }
    }

    /**
     * Builds one area fixture from a few inputs. The first claim value is 200 + id × 3, so ids 0
     * to 3 give 200, 203, 206 and 209. The area id string comes from UUID(0, id + 10), so id 0
     * gives a string ending in "00a". Id 3 is placed in the Nether. The title style is 0xFFCC55
     * with minecraft:default and the subtitle style is 0x55DDFF with minecraft:uniform; checkAreas
     * expects exactly these values.
     */
    private static dev.telreren.network.ClaimAreaSnapshotPayload.Area exampleArea(
            String name, boolean server, int count, int id) {
        var claim = new dev.telreren.network.ClaimSnapshotPayload.ShownClaim(
                200 + id * 3, -400, server ? dev.telreren.claim.ClaimEntry.SERVER_OWNER_ID
                        : "00000000-0000-0000-0000-000000000001",
                server ? "Server" : "Alex", name, dev.telreren.claim.ClaimRole.OWNER, 0,
                dev.telreren.claim.ClaimPermission.defaultMemberRights(), true,
                "Willkommen", "Am Spawn", false);
        // The area carries the same claim record and welcome style that the settings and welcome
        // screens read back later.
        return new dev.telreren.network.ClaimAreaSnapshotPayload.Area(
                id == 3 ? "minecraft:the_nether" : "minecraft:overworld",
                new java.util.UUID(0L, id + 10).toString(), count, true, true, claim,
                new dev.telreren.claim.ClaimWelcomeStyle(
                        new dev.telreren.claim.ClaimTextStyle(0xFFCC55, "minecraft:default"),
                        new dev.telreren.claim.ClaimTextStyle(0x55DDFF, "minecraft:uniform")));
    }

    /**
     * Answers whatever request the settings screen has in flight by reading its current requestId,
     * so the reply is never stale. A null area sends a count of 0 and an empty list. The poll
     * afterwards makes the screen consume the reply at once.
     */
    private static void replySettings(ClaimSettingsScreen settings,
            dev.telreren.network.ClaimAreaSnapshotPayload.Area area, String status)
            throws ReflectiveOperationException {
        ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                (int) field(settings, "requestId"), 0, area == null ? 0 : 1, status,
                area == null ? List.of() : List.of(area)));
        settings.poll();
    }

    /**
     * Walks the remote area path: the catalog ignores stale replies, supports paging and
     * searching, opens remote settings, keeps drafts through background refreshes and saves, and
     * disables editing when ownership is revoked.
     */
    private static void checkAreas(int width, int height) throws ReflectiveOperationException {
        ClaimAreasScreen areas = new ClaimAreasScreen(new ClaimMapScreen());
        // init with explicit sizes lays out widgets without calling setScreen, so the map screen
        // passed as parent is never opened here.
        areas.init(width, height);
        var area = exampleArea("Castle", false, 12, 0);
        // The rows array is read once and checked after each tick, so these checks expect the
        // screen to update the same Button objects rather than replace the array.
        Button[] rows = (Button[]) field(areas, "rows");
        int nonce = (int) field(areas, "requestId");
        // A reply tagged with the previous request number must leave the first row hidden.
        ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                nonce - 1, 0, 1, "ok", List.of(area)));
        areas.tick();
        check(!rows[0].visible, "Out-of-order catalog replies must be ignored");
        // Six entries with a total of 7 means more rows exist than are shown, so the next-page
        // button is expected to be active.
        ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                nonce, 0, 7, "ok", java.util.Collections.nCopies(6, area)));
        areas.tick();
        check(rows[0].visible && rows[0].active && ((Button) field(areas, "next")).active,
                "Catalog must display owned areas and enable pagination");
        net.minecraft.client.gui.components.EditBox search =
                (net.minecraft.client.gui.components.EditBox) field(areas, "search");
        search.setValue("Castle");
        // Seven ticks give the search debounce time to fire; the check then expects a new request
        // number and the page reset to 0.
        for (int i = 0; i < 7; i++) areas.tick();
        check((int) field(areas, "requestId") != nonce && (int) field(areas, "page") == 0,
                "Search must debounce and start from page one");
        ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                (int) field(areas, "requestId"), 0, 1, "ok", List.of(area)));
        areas.tick();
        // Coordinates are in the screen's layout units and event scales them; 30 and 10 place the
        // click inside the row's name area.
        net.minecraft.client.input.MouseButtonEvent click =
                event(rows[0].getX() + 30, rows[0].getY() + 10, 1, areas.uiScale());
        check(areas.mouseClicked(click, false), "Area name must be selectable at every GUI scale");
        areas.mouseReleased(click);
        // Selecting a row must replace the game's current screen, which is why the settings screen
        // is read from Minecraft rather than from the areas screen.
        check(Minecraft.getInstance().gui.screen() instanceof ClaimSettingsScreen,
                "Selecting an area must open its remote rights");

        ClaimSettingsScreen settings = (ClaimSettingsScreen) Minecraft.getInstance().gui.screen();
        // The screen was opened through setScreen at the real window size; resize moves it to the
        // size under test.
        settings.resize(width, height);
        replySettings(settings, area, "ok");
        // The area label must not contain "Owner"; the check message ties this to using the named
        // area without a map or level snapshot.
        check(settings.editable() && settings.claim().name().equals("Castle")
                        && !settings.areaLabel().getString().contains("Owner"),
                "Remote settings must use the selected named server area without a map/level snapshot");

        net.minecraft.client.gui.components.EditBox nameDraft =
                (net.minecraft.client.gui.components.EditBox) field(settings, "nameBox");
        // The draft name and focus must survive every refresh and save round below.
        nameDraft.setValue("Unsaved name"); settings.setFocused(nameDraft);
        // Three rounds show that refresh, save and late stale replies keep working after the first
        // acknowledgement.
        for (int refresh = 0; refresh < 3; refresh++) {
            // After 201 polls the check expects waiting to be true, so a background refresh must
            // have started within that many polls.
            for (int tick = 0; tick < 201; tick++) settings.poll();
            check((boolean) field(settings, "waiting") && settings.editable()
                            && nameDraft.isFocused() && nameDraft.getValue().equals("Unsaved name"),
                    "Background refresh must preserve permissions, focus and drafts");
            // Record the refresh number so a late answer to it can be sent after the save has
            // replaced it.
            int refreshNonce = (int) field(settings, "requestId");
            settings.send(ClaimAreaActionPayload.Action.RENAME, "Saved name");
            int saveNonce = (int) field(settings, "requestId");
            check(saveNonce != refreshNonce && settings.editable(),
                    "Save must supersede a background refresh without dimming controls");
            // A second rename while the first is pending must not issue a new request; requestId
            // staying equal to saveNonce proves that.
            settings.send(ClaimAreaActionPayload.Action.RENAME, "Duplicate");
            check((int) field(settings, "requestId") == saveNonce,
                    "Concurrent writes must still be serialized");
            // The late reply to the replaced refresh says not_owner and must be dropped; otherwise
            // it would revoke editing while the save is still pending.
            ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                    refreshNonce, 0, 0, "not_owner", List.of()));
            settings.poll();
            check(settings.editable() && (boolean) field(settings, "waiting"),
                    "A superseded refresh must not overwrite the pending save");
            // Acknowledging the save ends the round, so the next round starts idle.
            replySettings(settings, area, "updated");
        }

        // The welcome screen takes the settings screen as parent and reads the same area's welcome
        // data from it.
        ClaimWelcomeScreen welcome = new ClaimWelcomeScreen(settings);
        welcome.init(width, height);
        net.minecraft.client.gui.components.EditBox title =
                (net.minecraft.client.gui.components.EditBox) field(welcome, "titleBox");
        // "Willkommen" is the title text that exampleArea puts into the claim.
        check(title.getValue().equals("Willkommen"),
                "Remote entrance settings must use the same area's data");
        title.setValue("Draft");
        welcome.resize(width, height);
        check(((net.minecraft.client.gui.components.EditBox) field(welcome, "titleBox")).getValue()
                        .equals("Draft"),
                "Resizing remote welcome settings must preserve drafts");

        net.minecraft.client.gui.components.EditBox mainColor =
                (net.minecraft.client.gui.components.EditBox) field(welcome, "titleColorBox");
        net.minecraft.client.gui.components.EditBox subColor =
                (net.minecraft.client.gui.components.EditBox) field(welcome, "subtitleColorBox");
        // The color boxes show the style colors as uppercase hex with a leading #, so 0xFFCC55
        // appears as "#FFCC55".
        check(mainColor.getValue().equals("#FFCC55") && subColor.getValue().equals("#55DDFF")
                        && field(welcome, "subtitleFont").equals("minecraft:uniform"),
                "Welcome must initialize independent colors and fonts from the area");
        // The title font starts at minecraft:default, and one click on the font button is expected
        // to move it to minecraft:uniform.
        mainColor.setValue("#AB12EF"); clickWidget(welcome, "titleFontButton");
        check(field(welcome, "titleFont").equals("minecraft:uniform"),
                "Font button must cycle to the next available font");
        clickWidget(welcome, "saveTitle");
        // The welcome screen has no request path of its own; its save must set the parent's
        // waiting flag.
        check((boolean) field(settings, "waiting"),
                "Welcome line save must use the parent's serialized request path");
        // An updated acknowledgement plus a resize must not overwrite the edited title color or
        // the fonts.
        replySettings(settings, area, "updated"); welcome.resize(width, height);
        check(((net.minecraft.client.gui.components.EditBox) field(welcome, "titleColorBox")).getValue()
                        .equals("#AB12EF")
                        && ((net.minecraft.client.gui.components.EditBox) field(welcome, "subtitleColorBox"))
                        .getValue().equals("#55DDFF")
                        && field(welcome, "titleFont").equals("minecraft:uniform"),
                "Resize and acknowledgements must preserve independent style drafts");
        int before = (int) field(settings, "requestId");
        ((net.minecraft.client.gui.components.EditBox) field(welcome, "titleColorBox"))
                .setValue("#GG0000");
        clickWidget(welcome, "saveTitle");
        check((int) field(settings, "requestId") == before,
                "Invalid hex input must not be submitted");
        @SuppressWarnings("unchecked") List<String> offered =
                (List<String>) field(welcome, "fonts");
        // Comparing the list size with the size of a HashSet of the same entries detects any font
        // offered twice.
        check(offered.containsAll(ClaimFonts.BUILT_IN)
                        && new java.util.HashSet<>(offered).size() == offered.size(),
                "Bundled font choices must be available once each alongside resource-pack fonts");
        // From minecraft:uniform, one step back is expected to reach minecraft:default.
        clickWidget(welcome, "titleFontPrevious");
        check(field(welcome, "titleFont").equals("minecraft:default"),
                "Previous font arrow must step backwards");
        // Starting from default, each click must land on the next BUILT_IN entry in list order, so
        // after the loop the title font is the last built-in entry.
        for (int i = 1; i < ClaimFonts.BUILT_IN.size(); i++) {
            clickWidget(welcome, "titleFontNext");
            check(field(welcome, "titleFont").equals(ClaimFonts.BUILT_IN.get(i)),
                    "Every bundled font must be reachable in stable order");
        }
        check(field(welcome, "subtitleFont").equals("minecraft:uniform"),
                "Changing the title font must preserve the subtitle font");
        welcome.resize(width, height);
        // The last built-in entry is expected to be better_claim:retro, and resizing must keep it
        // selected.
        check(field(welcome, "titleFont").equals("better_claim:retro"),
                "Bundled font selection must survive resizing");

        settings.send(ClaimAreaActionPayload.Action.GET, "");
        // A not_owner reply with no area must switch the screen to read-only and drop its claim.
        replySettings(settings, null, "not_owner");
        check(!settings.editable() && settings.claim() == null,
                "Revoked remote permissions must disable settings");
        ClaimClientState.clear();
    }

    /**
     * Drives the admin screen with real clicks and typed characters and checks that claim and
     * loader payment drafts stay separate through page switches, mode cycles and resizes.
     */
    private static void checkAdminTyping() throws ReflectiveOperationException {
        ClaimAdminScreen admin = new ClaimAdminScreen(new AdminSnapshotPayload(
                true, true, 128, 0, 10, true, true, true));
        // The smallest size is used first, so the typing check runs at the most compact layout.
        admin.init(360, 220);
        // The Field object is kept and read again after each resize, because a resize may build
        // new EditBox instances.
        java.lang.reflect.Field field = ClaimAdminScreen.class.getDeclaredField("costBox");
        field.setAccessible(true);
        net.minecraft.client.gui.components.EditBox cost =
                (net.minecraft.client.gui.components.EditBox) field.get(admin);
        net.minecraft.client.input.MouseButtonEvent click =
                event(cost.getX() + 20, cost.getY() + 10, 1, admin.uiScale());
        check(admin.mouseClicked(click, false), "Admin XP field must receive the scaled mouse click");
        admin.mouseReleased(click);
        // The cursor goes to the end with the highlight anchored at 0, which selects all text, so
        // the typed digits replace whatever value was there.
        cost.moveCursorToEnd(false); cost.setHighlightPos(0);
        // Characters are sent as code points through charTyped, the same path real keyboard input
        // takes.
        for (int codepoint : new int[]{'1', '0', '0'}) {
            check(admin.charTyped(new net.minecraft.client.input.CharacterEvent(codepoint)),
                    "Admin XP field must accept keyboard input");
        }
        check(cost.getValue().equals("100"), "Typing 100 must set the configured XP draft to 100");
        admin.resize(720, 440);
        check(((net.minecraft.client.gui.components.EditBox) field.get(admin)).getValue()
                .equals("100"), "Resizing must preserve unsaved XP costs");
        java.lang.reflect.Method page = ClaimAdminScreen.class.getDeclaredMethod("page", boolean.class);
        page.setAccessible(true); page.invoke(admin, true);
        // Server loading starts enabled, and the click below turns it off; the saved payload is
        // later expected to show it off.
        check(admin.draftSettings().serverChunkLoading(), "Server loaders must initially run independently");
        clickWidget(admin, "serverLoadingButton");
        java.lang.reflect.Field loaderCostField = ClaimAdminScreen.class
                .getDeclaredField("loaderCostBox");
        loaderCostField.setAccessible(true);
        net.minecraft.client.gui.components.EditBox loaderCost =
                (net.minecraft.client.gui.components.EditBox) loaderCostField.get(admin);
        // Only the loader cost box may be visible on the loader page; the claim cost box must be
        // hidden.
        check(loaderCost.visible && !((net.minecraft.client.gui.components.EditBox) field.get(admin)).visible,
                "Admin settings must have separate claim/loader pages");
        clickWidget(admin, "loaderDoublingButton");
        check(admin.draftSettings().loaderPayment().doubling()
                        && !admin.draftSettings().claimPayment().doubling(),
                "Loader price doubling must be independent from claim pricing");
        // The loader XP is changed to 250 before a resize to the small size; the claim XP of 100
        // typed earlier must survive as well.
        loaderCost.setValue("250"); admin.resize(360, 220);
        check(((net.minecraft.client.gui.components.EditBox) loaderCostField.get(admin))
                .getValue().equals("250") && ((net.minecraft.client.gui.components.EditBox) field.get(admin))
                .getValue().equals("100"), "Resize must preserve independent claim and loader XP drafts");
        check(admin.draftSettings().loaderPayment().doubling(),
                "Resize must preserve the loader doubling draft");
        // The payment button cycles XP, then item, then free, then XP again: the first press shows
        // the item fields, the second hides every payment field, and the third brings back the XP
        // box with 250.
        clickWidget(admin, "loaderPaymentButton");
        check(((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemBox")).visible
                        && !((net.minecraft.client.gui.components.EditBox) loaderCostField.get(admin)).visible,
                "Item mode must show the item and quantity fields");
        ((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemBox"))
                .setValue("minecraft:diamond");
        ((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemCountBox"))
                .setValue("7");
        ((net.minecraft.client.gui.components.EditBox) field(admin, "serverLimitBox")).setValue("0");
        admin.resize(720, 440);
        check(((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemCountBox"))
                        .getValue().equals("7")
                        && ((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemBox"))
                        .getValue().equals("minecraft:diamond")
                        && ((net.minecraft.client.gui.components.EditBox) field(admin, "serverLimitBox"))
                        .getValue().equals("0"),
                "Resize must preserve item costs and unlimited server cap");
        clickWidget(admin, "loaderPaymentButton");
        check(!((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemBox")).visible
                        && !((net.minecraft.client.gui.components.EditBox) loaderCostField.get(admin))
                        .visible,
                "Free mode must hide inactive payment fields"); clickWidget(admin, "loaderPaymentButton");
        check(((net.minecraft.client.gui.components.EditBox) loaderCostField.get(admin)).visible
                        && ((net.minecraft.client.gui.components.EditBox) loaderCostField.get(admin))
                        .getValue().equals("250"),
                "Returning to XP must preserve its independent amount");
        // Back to the claim page, so the claim payment button and boxes are the ones visible
        // again.
        page.invoke(admin, false);

        // One press moves the claim payment from XP to item mode, and claim doubling is turned on.
        clickWidget(admin, "paymentButton"); clickWidget(admin, "claimDoublingButton");
        check(((net.minecraft.client.gui.components.EditBox) field(admin, "itemBox")).visible
                        && !((net.minecraft.client.gui.components.EditBox) field(admin, "loaderItemBox"))
                        .visible, "Claim and loader item settings must remain separate");
        ((net.minecraft.client.gui.components.EditBox) field(admin, "itemBox"))
                .setValue("minecraft:emerald");
        ((net.minecraft.client.gui.components.EditBox) field(admin, "itemCountBox"))
                .setValue("5");
        // The draft collects both pages: claim item mode with 5 emeralds while keeping its stored
        // XP of 100, and loader XP 250 with doubling, an unlimited server cap and server loading
        // off.
        AdminActionPayload saved = admin.draftSettings();
        check(saved.valid() && saved.claimPayment().mode() == dev.telreren.claim.ClaimPayment.Mode.ITEM
                        && saved.claimPayment().items() == 5
                        && saved.claimPayment().itemId().equals("minecraft:emerald")
                        && saved.loaderPayment().mode()
                        == dev.telreren.claim.ClaimPayment.Mode.XP
                        && saved.loaderCost() == 250 && saved.claimPayment().xp() == 100
                        && saved.serverLoaderLimit() == 0 && !saved.serverChunkLoading()
                        && saved.chunkLoading() && saved.claimPayment().doubling()
                        && saved.loaderPayment().doubling(),
                "Save payload must contain the exact active payment settings and independent stored drafts");
        ((net.minecraft.client.gui.components.EditBox) field(admin, "itemCountBox")).setValue("");
        clickWidget(admin, "paymentButton");
        check(admin.draftSettings().valid()
                        && admin.draftSettings().claimPayment().mode()
                        == dev.telreren.claim.ClaimPayment.Mode.FREE,
                "Inactive unfinished item input must not prevent switching to free payments");
    }

    /**
     * At each of three sizes, checks the separate-bases toggle, the safety tab's own fields and
     * range checking on its timers, plus their survival across resizes.
     */
    private static void checkSafetyAdmin() throws ReflectiveOperationException {
        for (int[] size : new int[][]{{360, 220}, {720, 440}, {1280, 720}}) {
            ClaimAdminScreen admin = new ClaimAdminScreen(new AdminSnapshotPayload(
                    true, true, 500, 0, 10, true, true, true));
            // The adjacent toggle is pressed from its starting state, which the check expects to
            // keep bases adjacent.
            admin.init(size[0], size[1]); clickWidget(admin, "adjacentButton");
            check(!admin.draftSettings().adjacent(),
                    "Allow separate bases must disable the server adjacency restriction");
            admin.resize(size[0], size[1]);
            check(!admin.draftSettings().adjacent(), "Separate-base draft survives resize");
            clickWidget(admin, "adjacentButton");
            check(admin.draftSettings().adjacent(),
                    "Turning separate bases off must restore the restriction");
            // The private method safetyPage opens the tab; a boolean field with the same name
            // records the open tab, and the check after the resize reads that field.
            java.lang.reflect.Method safety = ClaimAdminScreen.class
                    .getDeclaredMethod("safetyPage");
            safety.setAccessible(true); safety.invoke(admin);
            check(((net.minecraft.client.gui.components.EditBox) field(admin, "claimDelayBox")).visible
                            && !((net.minecraft.client.gui.components.EditBox) field(admin, "costBox")).visible,
                    "Safety tab must expose its own fields");
            ((net.minecraft.client.gui.components.EditBox) field(admin, "claimDelayBox")).setValue("0");
            // Only the claim delay is changed to 0, so the other two values, 30 and 60, must be
            // the untouched defaults from the snapshot.
            check(admin.draftSettings().safety().equals(
                            new dev.telreren.claim.ClaimSafetySettings(0, 30, 60)),
                    "Admin can disable reservations without disabling combat or PvP timers");
            admin.resize(size[0], size[1]);
            check((boolean) field(admin, "safetyPage") && ((net.minecraft.client.gui.components.EditBox)
                            field(admin, "claimDelayBox")).getValue().equals("0"),
                    "Safety drafts and current tab survive resize");
            ((net.minecraft.client.gui.components.EditBox) field(admin, "pvpDelayBox")).setValue("9999");
            check(!admin.draftSettings().valid(), "Out-of-range timers must not submit");
        }
        LogUtils.getLogger().info(
                "BETTER_CLAIM_SAFETY_UI_PASSED: independent zero switches, bounds and preserved "
                        + "drafts at three sizes");
    }

    /**
     * Checks loader selection on the map: a drag selects loader chunks without claiming, enable
     * and disable switch the action, and turning loading off server-side hides the tab and resets
     * the selection.
     */
    private static void checkLoaders(int width, int height) throws ReflectiveOperationException {
        ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                true, 0, 4, 100));
        ClaimMapScreen screen = new ClaimMapScreen();
        screen.init(width, height);
        float scale = screen.uiScale();
        java.lang.reflect.Field selectionField = ClaimMapScreen.class.getDeclaredField("selection");
        selectionField.setAccessible(true);
        ClaimSelection selection = (ClaimSelection) selectionField.get(screen);
        // Opening the loader tab and pressing the claim button puts the selection into LOAD mode.
        pressButton(screen, "loadersTabButton", scale);
        pressButton(screen, "claimButton", scale);

        // Layout coordinates that fall inside the map panel at every tested size, as checkScreen
        // also relies on.
        double left = 179.0, top = 173.0;
        net.minecraft.client.input.MouseButtonEvent start = event(left, top, 1, scale);
        net.minecraft.client.input.MouseButtonEvent end = event(left + 18, top + 18, 1, scale);
        screen.mouseClicked(start, false);
        // Drag deltas are scaled the same way as positions. The check expects 18 units to reach
        // the next chunk, so an 18 by 18 drag gives 2 × 2 = 4 chunks.
        screen.mouseDragged(end, 18F * scale, 18F * scale);
        screen.mouseReleased(end);
        check(selection.mode() == ClaimActionPayload.Action.LOAD && selection.chunks().size() == 4,
                "Loader drag must select four chunks without claiming");
        // Button 3 is the right button in this file's numbering (1 left, 2 middle, 3 right, as
        // named in checkPan); a right click must leave the loader selection alone.
        net.minecraft.client.input.MouseButtonEvent rightStart = event(left, top, 3, scale);
        screen.mouseClicked(rightStart, false);
        screen.mouseReleased(rightStart);
        check(selection.mode() == ClaimActionPayload.Action.LOAD && selection.chunks().size() == 4,
                "Right click must preserve loader mode and selection");

        // Pressing unclaim on the loader tab changes the action to UNLOAD and empties the
        // selection.
        pressButton(screen, "unclaimButton", scale);
        check(selection.mode() == ClaimActionPayload.Action.UNLOAD && selection.chunks().isEmpty(),
                "Explicit disable changes only the loader action");
        ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                false, 0, 4, 100));
        // The tick is where the screen reacts to the newly applied loader state.
        screen.tick();
        java.lang.reflect.Field buttonField = ClaimMapScreen.class.getDeclaredField("loadersTabButton");
        buttonField.setAccessible(true);
        check(!((net.minecraft.client.gui.components.Button) buttonField.get(screen)).visible
                        && selection.chunks().isEmpty()
                        && selection.mode() == ClaimActionPayload.Action.CLAIM,
                "Disabling loaders must hide the feature and clear loader selection immediately");
        ClaimClientState.clear();
    }

    /**
     * Checks the map's control layout, zoom and center buttons, single and rectangle selection at
     * the current scale, right-click and middle-drag behavior, discard, removal mode and that the
     * map does not pause the game.
     */
    private static void checkScreen(int width, int height) throws ReflectiveOperationException {
        ClaimMapScreen screen = new ClaimMapScreen();
        screen.init(width, height);
        java.lang.reflect.Field selectionField = ClaimMapScreen.class.getDeclaredField("selection");
        selectionField.setAccessible(true);
        ClaimSelection selection = (ClaimSelection) selectionField.get(screen);
        float scale = screen.uiScale();
        net.minecraft.client.gui.components.Button center =
                (net.minecraft.client.gui.components.Button) field(screen, "centerButton");
        net.minecraft.client.gui.components.Button zoomIn =
                (net.minecraft.client.gui.components.Button) field(screen, "zoomInButton");
        net.minecraft.client.gui.components.Button zoomOut =
                (net.minecraft.client.gui.components.Button) field(screen, "zoomOutButton");
        // The center button starts at x 34, and the zoom row must share its left and right edges.
        check(center.getX() == 34 && zoomIn.getX() == center.getX()
                        && zoomOut.getX() + zoomOut.getWidth() == center.getX() + center.getWidth(),
                "Center and zoom row must share the left and right edges");
        check(zoomIn.getY() == zoomOut.getY() && zoomIn.getY() == center.getY() + center.getHeight() + 4
                        && zoomIn.getWidth() == zoomOut.getWidth(),
                "Equal-sized plus/minus buttons must be side by side below Center");
        // cell is the map's zoom value; zooming in must raise it and zooming out must bring back
        // the exact previous value.
        int beforeZoom = (int) field(screen, "cell");
        pressButton(screen, "zoomInButton", scale);
        check((int) field(screen, "cell") > beforeZoom, "Relocated zoom-in must work");
        pressButton(screen, "zoomOutButton", scale);
        check((int) field(screen, "cell") == beforeZoom,
                "Relocated zoom-out must work");
        pressButton(screen, "centerButton", scale);
        check(selection.chunks().isEmpty(), "Map controls must never select chunks");

        double left = 179.0, top = 173.0; // inside the map panel at every tested size
        net.minecraft.client.input.MouseButtonEvent start = event(left, top, 1, scale);
        check(selection.mode() == ClaimActionPayload.Action.CLAIM, "Map starts ready to select claims");
        // A click and release without a drag selects exactly the one chunk under the pointer.
        screen.mouseClicked(start, false); screen.mouseReleased(start);
        check(selection.mode() == ClaimActionPayload.Action.CLAIM && selection.chunks().size() == 1,
                "Left click must select a claim");
        selection.clear();

        screen.mouseClicked(start, false);
        net.minecraft.client.input.MouseButtonEvent end = event(left + 18, top + 36, 1, scale);
        // An 18 by 36 drag covers 2 by 3 chunks, so six are expected, and dragging must have ended
        // after the release.
        screen.mouseDragged(end, 18F * scale, 36F * scale); screen.mouseReleased(end);
        check(selection.chunks().size() == 6 && !selection.isDragging(),
                "Scaled rectangle must select all six chunks");

        net.minecraft.client.input.MouseButtonEvent rightStart = event(left, top, 3, scale);
        screen.mouseClicked(rightStart, false);
        screen.mouseReleased(rightStart);
        check(selection.mode() == ClaimActionPayload.Action.CLAIM && selection.chunks().size() == 6,
                "Right click must preserve all selected chunks and mode");
        net.minecraft.client.input.MouseButtonEvent middleStart = event(left, top, 2, scale);
        screen.mouseClicked(middleStart, false);
        // A middle-button drag pans the map and must keep all six selected chunks.
        screen.mouseDragged(event(left + 18, top, 2, scale), 18F * scale, 0);
        screen.mouseReleased(middleStart);
        check(selection.chunks().size() == 6, "Panning must not change selection");

        pressButton(screen, "discardButton", scale);
        check(selection.chunks().isEmpty(), "Discard button must clear the selection");
        pressButton(screen, "unclaimButton", scale);
        // In removal mode an empty selection must stay empty after a right click.
        screen.mouseClicked(rightStart, false);
        screen.mouseReleased(rightStart);
        check(selection.chunks().isEmpty(), "Right click in removal mode must never mark chunks");
        check(!screen.isPauseScreen(), "Map must let the integrated server process requests");
    }

    /**
     * Sets up the pending-reservation scenario on a map screen: a snapshot, three cells already
     * reserved, a selection made directly through ClaimSelection, and an accepted preview for it.
     * The preview reply uses the nonce read after requestPreview, so it matches the request the
     * screen just sent.
     */
    private static void parallelMapFixture(ClaimMapScreen screen)
            throws ReflectiveOperationException {
        ClaimClientState.clear();
        ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                0, 0, 0, 0, "minecraft:overworld", 2, 500, 0, false, List.of()));
        ClaimClientState.applyReservations(new dev.telreren.network.ClaimReservationPayload(
                "minecraft:overworld", 31, 0, 2, 3, List.of(
                new dev.telreren.network.ClaimReservationPayload.Cell(0, 0, "Alex", 31),
                new dev.telreren.network.ClaimReservationPayload.Cell(1, 0, "Alex", 31),
                new dev.telreren.network.ClaimReservationPayload.Cell(3, 0, "Alex", 60))));
        ClaimSelection selection = (ClaimSelection) field(screen, "selection");
        // press and release are called on the selection itself, so no screen mouse handling or
        // scaling is involved.
        selection.press(1, 1, 6); selection.release(1, 2, 6);
        java.lang.reflect.Method request = ClaimMapScreen.class.getDeclaredMethod("requestPreview");
        request.setAccessible(true); request.invoke(screen);
        ClaimClientState.applyPreview(new dev.telreren.network.ClaimPreviewPayload(
                (int) field(screen, "previewNonce"), "ok", 0, 7));
    }

    /**
     * Runs one render extraction with the mouse at 0,0 into a throwaway render state.
     * checkParallelMap calls it before reading button activity, and its checks expect those states
     * to have been brought up to date during rendering.
     */
    private static void renderMap(ClaimMapScreen screen) {
        screen.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor(
                Minecraft.getInstance(), new net.minecraft.client.renderer.state.gui.GuiRenderState(),
                0, 0), 0, 0, 0F);
    }

    /**
     * Checks that a new selection can be confirmed while earlier reservations are pending, that an
     * accepted batch clears only the draft selection, that the discard button turns into a cancel
     * control, and that a limit rejection still disables confirmation.
     */
    private static void checkParallelMap(int width, int height)
            throws ReflectiveOperationException {
        ClaimClientState.clear(); ClaimMapScreen screen = new ClaimMapScreen(); screen.init(width, height);
        parallelMapFixture(screen);
        renderMap(screen);
        net.minecraft.client.gui.components.Button confirm =
                (net.minecraft.client.gui.components.Button) field(screen, "confirmButton");
        check(ClaimClientState.ownReservation() && confirm.active,
                "Another selection remains claimable while two earlier timers are running");
        // Confirming must start a submit of its own; submitting is checked right after the click.
        clickWidget(screen, "confirmButton");
        check((boolean) field(screen, "submitting"),
                "Confirmation starts a separate request during pending reservations");
        // The result is tagged with the screen's submitNonce, so the screen treats it as the
        // answer to its own submit.
        ClaimClientState.applyResult(new dev.telreren.network.ClaimResultPayload(
                (int) field(screen, "submitNonce"), "reserved"));
        screen.tick();
        // The existing reserved cells are sent again with a changed header, which the check treats
        // as the server state after the batch was accepted.
        ClaimClientState.applyReservations(new dev.telreren.network.ClaimReservationPayload(
                "minecraft:overworld", 31, 0, 3, 5, ClaimClientState.reservations().cells()));
        renderMap(screen);
        check(((ClaimSelection) field(screen, "selection")).chunks().isEmpty() && !confirm.active,
                "Accepted batch clears only the draft selection");
        net.minecraft.client.gui.components.Button cancel =
                (net.minecraft.client.gui.components.Button) field(screen, "discardButton");
        // With the selection empty, the discard button must be active and use the cancel label
        // taken from the same translation key.
        check(cancel.active && cancel.getMessage().getString().equals(
                        Component.translatable("better_claim.safety.cancel").getString()),
                "Empty selection exposes explicit cancellation of all running batches");
        parallelMapFixture(screen);
        // A fresh fixture is answered with "limit" this time, and confirmation must stay disabled
        // even though reservations are pending.
        ClaimClientState.applyPreview(new dev.telreren.network.ClaimPreviewPayload(
                (int) field(screen, "previewNonce"), "limit", 0, 501));
        renderMap(screen);
        check(!confirm.active, "A pending reservation does not bypass a combined-limit rejection");
        ClaimClientState.clear();
        LogUtils.getLogger().info(
                "BETTER_CLAIM_PARALLEL_MAP_UI_PASSED at {}x{}", width, height);
    }

    /**
     * A map-typed entry point that passes the work to clickWidget; the click is scaled with the
     * screen's own uiScale.
     */
    private static void pressButton(ClaimMapScreen screen, String field, float scale)
            throws ReflectiveOperationException {
        clickWidget(screen, field);
    }

    /**
     * Clicks a private button at its center with the left button. getDeclaredField is called on
     * the runtime class, so the button field must be declared on that exact class. The press must
     * be reported as handled, or the check fails with the field name in its message.
     */
    private static void clickWidget(ScaledClaimScreen screen, String field)
            throws ReflectiveOperationException {
        float scale = screen.uiScale();
        java.lang.reflect.Field buttonField = screen.getClass().getDeclaredField(field);
        buttonField.setAccessible(true);
        net.minecraft.client.gui.components.Button button =
                (net.minecraft.client.gui.components.Button) buttonField.get(screen);
        // The center comes from the button's layout position and size, and event turns it into raw
        // scaled coordinates.
        net.minecraft.client.input.MouseButtonEvent point = event(button.getX() + button.getWidth() / 2.0,
                button.getY() + button.getHeight() / 2.0, 1, scale);
        check(screen.mouseClicked(point, false), "Scaled button must receive left click: " + field);
        screen.mouseReleased(point);
    }

    /**
     * Reads a private field by name. Only fields declared on the target's own runtime class are
     * found; an inherited field throws NoSuchFieldException, which callers pass on as
     * ReflectiveOperationException.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field value = target.getClass().getDeclaredField(name);
        value.setAccessible(true); return value.get(target);
    }

    /**
     * Checks the server-owner toggle: hidden for cleared state, visible with the longer snapshot
     * form, selecting server claims when pressed, and reset together with its selection once the
     * shorter snapshot form is applied.
     */
    private static void checkServerOwner() throws ReflectiveOperationException {
        ClaimClientState.clear();
        ClaimMapScreen screen = new ClaimMapScreen(); screen.init(720, 440);
        check(!((net.minecraft.client.gui.components.Button) field(screen, "ownerButton")).visible,
                "Non-admins must not see server ownership controls");
        ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                0, 0, 0, 0, "minecraft:overworld", 0, 128, 100, false, true, 3, 1, List.of()));
        // init runs again because the button's visibility is decided during layout after the new
        // snapshot arrives.
        screen.init(720, 440);
        check(((net.minecraft.client.gui.components.Button) field(screen, "ownerButton")).visible,
                "Admins must see server ownership even without operator bypass");
        pressButton(screen, "ownerButton", screen.uiScale());
        check((boolean) field(screen, "serverClaims"), "Owner toggle must select server claims");
        // A click inside the map while in server mode, so the revocation below has a selection to
        // cancel.
        screen.mouseClicked(event(190, 180, 1, screen.uiScale()), false);
        screen.mouseReleased(event(190, 180, 1, screen.uiScale()));
        ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                0, 0, 0, 0, "minecraft:overworld", 0, 128, 100, false, List.of()));
        // The tick is where the screen notices the changed snapshot and drops server mode.
        screen.tick();
        check(!(boolean) field(screen, "serverClaims")
                        && ((ClaimSelection) field(screen, "selection")).chunks().isEmpty(),
                "Revoking admin access must cancel server selection");
        ClaimClientState.clear();
    }

    /**
     * Checks server loader controls while player loaders are disabled: hidden in player mode,
     * available in server mode, kept while loading is paused so loaders can be switched off, and
     * removed when admin access goes away.
     */
    private static void checkServerLoaders(int width, int height)
            throws ReflectiveOperationException {
        ClaimClientState.clear();
        ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                false, 0, 4, 100));
        ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                0, 0, 0, 0, "minecraft:overworld", 0, 128, 0, false, true, 2, 1, List.of()));
        ClaimMapScreen screen = new ClaimMapScreen(); screen.init(width, height);
        check(!((net.minecraft.client.gui.components.Button) field(screen, "loadersTabButton")).visible,
                "Player loader controls must stay hidden even for an admin in player mode");
        pressButton(screen, "ownerButton", screen.uiScale());
        check(((net.minecraft.client.gui.components.Button) field(screen, "loadersTabButton")).visible,
                "Server mode must expose loader controls with player loaders disabled");
        pressButton(screen, "loadersTabButton", screen.uiScale());
        ClaimSelection selection = (ClaimSelection) field(screen, "selection");
        check(selection.mode() == ClaimActionPayload.Action.LOAD,
                "Admins can select server loaders with player loaders disabled");

        // The longer loader-state form with its payments set to XP 0 and XP 100; the checks below
        // expect it to pause server loaders too.
        ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                false, 0, 4, dev.telreren.claim.ClaimPayment.xp(0),
                dev.telreren.claim.ClaimPayment.xp(100), 0, false));
        screen.tick();
        check(((net.minecraft.client.gui.components.Button) field(screen, "loadersTabButton")).visible
                        && (boolean) field(screen, "loaderTab"),
                "Pausing server loaders must retain admin controls for deactivation");
        pressButton(screen, "unclaimButton", screen.uiScale());
        check(selection.mode() == ClaimActionPayload.Action.UNLOAD,
                "A paused server loader can still be selected for deactivation");
        // Select a chunk for deactivation, so switching scope afterwards has a stale loader
        // selection to clear.
        screen.mouseClicked(event(190, 180, 1, screen.uiScale()), false);
        screen.mouseReleased(event(190, 180, 1, screen.uiScale()));
        // Switching back to player claims must clear the stale loader selection
        // instead of reusing hidden controls.
        pressButton(screen, "ownerButton", screen.uiScale());
        check(!(boolean) field(screen, "loaderTab")
                        && !((net.minecraft.client.gui.components.Button) field(screen, "loadersTabButton")).visible
                        && selection.mode() == ClaimActionPayload.Action.CLAIM
                        && selection.chunks().isEmpty(),
                "Changing to disabled player scope must clear the old loader selection");
        // Back in server mode with the loader tab open, so the revocation below has controls to
        // remove.
        pressButton(screen, "ownerButton", screen.uiScale());
        pressButton(screen, "loadersTabButton", screen.uiScale());
        ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                0, 0, 0, 0, "minecraft:overworld", 0, 128, 0, false, List.of()));
        screen.tick();
        check(!(boolean) field(screen, "serverClaims") && !(boolean) field(screen, "loaderTab")
                        && !((net.minecraft.client.gui.components.Button) field(screen, "loadersTabButton")).visible,
                "Revoked admins must immediately lose server loader controls");
        dev.telreren.network.ChunkLoaderStatePayload paused =
                ClaimClientState.loading();
        // With the state last applied, the overlay must be off for both owner types.
        check(!paused.enabledFor(false) && !paused.enabledFor(true),
                "Paused owner types must hide their active loader overlays");
        ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                false, 0, 4, 100));
        // With player loaders disabled, enabledFor(true) must still be on and enabledFor(false)
        // off.
        check(ClaimClientState.loading().enabledFor(true)
                        && !ClaimClientState.loading().enabledFor(false),
                "Ordinary players must still see active server loader overlays when player loaders are disabled");
        ClaimClientState.clear();
    }

    /**
     * For each of the four actions and for both pan buttons (right and middle), checks panning
     * distance, that the selection survives a pan, that an unfinished rectangle is rolled back,
     * that stray left clicks and releases are ignored, and that a resize cancels a gesture. Each
     * combination starts from a fresh screen.
     */
    private static void checkPan(int width, int height) throws ReflectiveOperationException {
        int left = 1;
        int right = 3;
        for (ClaimActionPayload.Action mode : new ClaimActionPayload.Action[]{
                ClaimActionPayload.Action.CLAIM, ClaimActionPayload.Action.UNCLAIM,
                ClaimActionPayload.Action.LOAD, ClaimActionPayload.Action.UNLOAD}) {
            for (int panButton : new int[]{right, 2}) {
                ClaimClientState.applyLoading(new dev.telreren.network.ChunkLoaderStatePayload(
                        true, 0, 4, 100));
                ClaimMapScreen screen = new ClaimMapScreen(); screen.init(width, height);
                float scale = screen.uiScale();
                // Removal and loader modes are reached through the same buttons; the loader tab is
                // opened first for LOAD and UNLOAD.
                if (mode.loading()) pressButton(screen, "loadersTabButton", scale);
                pressButton(screen, mode == ClaimActionPayload.Action.CLAIM
                        || mode == ClaimActionPayload.Action.LOAD ? "claimButton" : "unclaimButton",
                        scale);
                ClaimSelection selection = (ClaimSelection) field(screen, "selection");
                double x = 179.0, y = 173.0;
                screen.mouseClicked(event(x, y, left, scale), false);
                screen.mouseReleased(event(x + 18, y + 18, left, scale));
                // The saved state is the reference that every later pan step must leave unchanged.
                ClaimSelection.State original = selection.save();
                int originCx = (int) field(screen, "centerX");
                int originCz = (int) field(screen, "centerZ");
                // The pan starts 72 units to the right, away from the selected chunk, and is
                // dragged by 36 by 18.
                screen.mouseClicked(event(x + 72, y, panButton, scale), false);
                screen.mouseDragged(event(x + 108, y + 18, panButton, scale), 36F * scale, 18F * scale);
                int movedCx = (int) field(screen, "centerX");
                int movedCz = (int) field(screen, "centerZ");
                int cell = (int) field(screen, "cell");
                double panX = (double) field(screen, "panX");
                double panZ = (double) field(screen, "panZ");
                // Whole-chunk center movement times cell, plus the remaining pan offset, must
                // equal the drag. For example, with cell 18, a center shift of 2 and panX 0 give
                // the 36 units dragged.
                check(Math.abs((originCx - movedCx) * cell + panX - 36.0) < 0.001
                        && Math.abs((originCz - movedCz) * cell + panZ - 18.0) < 0.001,
                        "Right/middle drag must pan in all four modes");
                screen.mouseReleased(event(x + 108, y + 18, panButton, scale));
                check(original.equals(selection.save()),
                        "Panning must preserve mode and the complete selection");

                // A left drag is started but not released, then the pan button goes down; the
                // unfinished rectangle must be dropped and dragging must end.
                screen.mouseClicked(event(x + 72, y, left, scale), false);
                screen.mouseDragged(event(x + 90, y + 18, left, scale), 18F * scale, 18F * scale);
                screen.mouseClicked(event(x + 90, y + 18, panButton, scale), false);
                check(original.equals(selection.save()) && !selection.isDragging(),
                        "Pan interrupts and rolls back only the unfinished rectangle");
                // The original left button is still physically down while panning. Its
                // eventual release must not commit the interrupted rectangle.
                screen.mouseDragged(event(x + 108, y + 18, panButton, scale), 18F * scale, 0);
                screen.mouseReleased(event(x + 108, y + 18, panButton, scale));
                screen.mouseDragged(event(x + 126, y + 18, left, scale), 18F * scale, 0);
                screen.mouseReleased(event(x + 126, y + 18, left, scale));
                check(original.equals(selection.save()),
                        "A leftover left release must never create a selection after pan");

                // A left click and release while the pan button is held must not select anything.
                screen.mouseClicked(event(x, y, panButton, scale), false);
                screen.mouseClicked(event(x, y, left, scale), false);
                screen.mouseReleased(event(x, y, left, scale));
                screen.mouseReleased(event(x, y, panButton, scale));
                check(original.equals(selection.save()), "Left clicks during pan must never change selection");

                // After discard, a single left click must select one chunk in the mode chosen at
                // the start.
                pressButton(screen, "discardButton", scale);
                screen.mouseClicked(event(x, y, left, scale), false);
                screen.mouseReleased(event(x, y, left, scale));
                check(selection.mode() == mode && selection.chunks().size() == 1,
                        "Selection resumes in the unchanged mode after panning");

                // The left button goes down inside the map and the screen is resized before any
                // release.
                screen.mouseClicked(event(x + 90, y, left, scale), false);
                screen.resize(width, height);
                check(!(boolean) field(screen, "leftMapDown") && !selection.isDragging(),
                        "Resizing must cancel an incomplete gesture");
            }
        }
        ClaimClientState.clear();
    }

    /**
     * Wraps a real screen and draws it each frame with the mouse held over a chosen button, so a
     * hover hint shows up in the screenshot. Kind 29 targets the map's owner button, kind 30 the
     * area list's next button, and any other kind the first area row.
     */
    private static final class HintPreview extends net.minecraft.client.gui.screens.Screen {
        private final int kind;
        private ScaledClaimScreen content;
        private net.minecraft.client.gui.components.Button target;
        HintPreview(int kind) { super(Component.literal("Hint render check")); this.kind = kind; }
        @Override protected void init() {
            try {
                if (kind == 29) {
                    ClaimClientState.apply(new dev.telreren.network.ClaimSnapshotPayload(
                            0, 0, 0, 0, "minecraft:overworld", 0, 500, 0, false, true, 10, 1,
                            List.of()));
                    // The content screen is only laid out with init, never opened, so this wrapper
                    // stays the current screen while drawing it.
                    content = new ClaimMapScreen(); content.init(width, height);
                    target = (net.minecraft.client.gui.components.Button)
                            ClaimClientSmokeTest.field(content, "ownerButton");
                } else {
                    ClaimAreasScreen areas = new ClaimAreasScreen(new ClaimMapScreen());
                    content = areas; areas.init(width, height);
                    // The second example has a long name, so the row hint has long text to show.
                    var examples = List.of(exampleArea("This is a Test", false, 1, 0),
                            exampleArea("Schloss im Wald der Tränen und der langen Gebietsnamen",
                                    false, 16, 1));
                    // A total of 8 with two entries leaves more pages for kind 30, so its next
                    // button is active for the hover.
                    ClaimClientState.applyAreas(new dev.telreren.network.ClaimAreaSnapshotPayload(
                            (int) ClaimClientSmokeTest.field(areas, "requestId"), 0,
                            kind == 30 ? 8 : 2, "ok", examples));
                    areas.tick();
                    target = kind == 30 ? (net.minecraft.client.gui.components.Button)
                            ClaimClientSmokeTest.field(areas, "next")
                            : ((net.minecraft.client.gui.components.Button[])
                            ClaimClientSmokeTest.field(areas, "rows"))[0];
                }
            } catch (ReflectiveOperationException exception) { throw new IllegalStateException(exception); }
        }

        @Override public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics,
                int mouseX, int mouseY, float partialTick) {
            // For kind 30 the pointer sits 2 units inside the button's right edge; otherwise it is
            // at the horizontal center. The vertical position is always the center.
            int contentX = kind == 30 ? target.getX() + target.getWidth() - 2 : target.getX() + target.getWidth() / 2;
            int contentY = target.getY() + target.getHeight() / 2;
            // The content expects raw coordinates, so the layout position is multiplied by its
            // uiScale.
            content.extractRenderState(graphics, Math.round(contentX * content.uiScale()),
                    Math.round(contentY * content.uiScale()), partialTick);
        }
    }

    /**
     * Draws a 6-column by 4-row grid of marker cells for judging hover contrast on different
     * backgrounds. Columns sit 120 units apart, so six of them span 720 units, which x0 centers on
     * the canvas.
     */
    private static final class HoverPreview extends ScaledClaimScreen {
        HoverPreview() { super(Component.literal("Better Claim · Chunk hover contrast"), 800, 560); }

        @Override protected void renderScaled(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            graphics.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF18202D);
            int x0 = (canvasWidth() - 720) / 2;
            graphics.text(font, title, x0, 24, 0xFFFFC95B, true);
            String[] labels = {"Hover 6", "Hover 18", "Hover 36",
                    "Claim + hover", "Selected + hover", "Loader + hover"};
            int[] backgrounds = {0xFFFFFFFF, 0xFFE9D69A, 0xFF304B2C, 0xFF3376BC};
            for (int i = 0; i < labels.length; i++)
                graphics.text(font, labels[i], x0 + i * 120, 60, 0xFFE1E7F0, true);
            for (int row = 0; row < backgrounds.length; row++) {
                for (int i = 0; i < labels.length; i++) {
                    int x = x0 + i * 120, y = 88 + row * 104;
                    // Column 0 uses 6 units per chunk, column 1 uses 18 and columns 2 to 5 use 36.
                    int size = i == 0 ? 6 : i == 1 ? 18 : 36;
                    graphics.fill(x, y, x + 112, y + 76, backgrounds[row]);
                    // Faint 4 by 4 dots every 6 units where (dx/6 + 3·dy/6) is a multiple of 5;
                    // for example dx 12 and dy 6 give 2 + 3 = 5, so that dot is drawn.
                    for (int dx = 0; dx < 108; dx += 6)
                        for (int dy = 0; dy < 72; dy += 6) if (((dx / 6) + (dy / 6) * 3) % 5 == 0)
                            graphics.fill(x + dx, y + dy, x + dx + 4, y + dy + 4, 0x200A2434);
                    // The marker is centered in its 112 by 76 cell; at size 36 it starts 38 units
                    // in and 20 down.
                    int markerX = x + (112 - size) / 2, markerY = y + (76 - size) / 2;
                    if (i == 3 || i == 5)
                        ClaimMapMarkers.claimed(graphics, markerX, markerY, size, ClaimRole.OWNER);
                    if (i == 4)
                        ClaimMapMarkers.selection(graphics, markerX, markerY, size, ClaimActionPayload.Action.CLAIM);
                    if (i == 5) ClaimMapMarkers.loader(graphics, markerX, markerY, size);
                    // The hover marker is drawn last, so it sits on top of any claim, selection or
                    // loader marker in that cell.
                    ClaimMapMarkers.hovered(graphics, markerX, markerY, size);
                }
            }
            graphics.text(font, "Snow · Sand · Forest · Water", x0, 523, 0xFF9FAFC3, true);
        }
    }

    /**
     * Draws seven marker variants, for own, other, server, loader and selection states, across
     * four backgrounds. Rows 0 to 2 use 18 units per chunk and row 3 uses 36. Columns are 103
     * units apart inside the 720-unit block centered by x0.
     */
    private static final class MarkerPreview extends ScaledClaimScreen {
        MarkerPreview() { super(Component.literal("Map markers · render test"), 800, 560); }

        @Override protected void renderScaled(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            graphics.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF18202D);
            int x0 = (canvasWidth() - 720) / 2;
            graphics.text(font, title, x0, 24, 0xFFFFC95B, true);
            String[] labels = {"Own", "Selected", "Other", "Server", "Loader", "Selected loader", "Remove"};
            int[] backgrounds = {0xFFB1BF63, 0xFFE9D69A, 0xFF3376BC, 0xFFB1BF63};
            for (int i = 0; i < labels.length; i++)
                graphics.text(font, labels[i], x0 + i * 103, 56, 0xFFE1E7F0, true);
            for (int row = 0; row < backgrounds.length; row++) {
                for (int i = 0; i < labels.length; i++) {
                    int x = x0 + i * 103, y = 88 + row * 104;
                    int size = row == 3 ? 36 : 18;
                    graphics.fill(x, y, x + 96, y + 76, backgrounds[row]);
                    for (int dx = 0; dx < 96; dx += 6)
                        for (int dy = 0; dy < 76; dy += 6) if (((dx / 6) + (dy / 6) * 3) % 5 == 0)
                            graphics.fill(x + dx, y + dy, x + dx + 4, y + dy + 4, 0x200A2434);
                    // The marker is centered in its 96 by 76 cell; at size 18 it starts 39 units
                    // in and 29 down.
                    int markerX = x + (96 - size) / 2, markerY = y + (76 - size) / 2;
                    // Every cell draws a claim marker first. Column 2 uses the visitor role and
                    // column 3 passes true as the final argument.
                    ClaimMapMarkers.claimed(graphics, markerX, markerY, size,
                            i == 2 ? ClaimRole.VISITOR : ClaimRole.OWNER, i == 3);
                    if (i == 4 || i == 5) ClaimMapMarkers.loader(graphics, markerX, markerY, size);
                    // Selection markers go on top: UNCLAIM in column 6, LOAD in column 5 and CLAIM
                    // in column 1.
                    if (i == 1 || i == 5 || i == 6)
                        ClaimMapMarkers.selection(graphics, markerX, markerY, size,
                                i == 6 ? ClaimActionPayload.Action.UNCLAIM
                                : i == 5 ? ClaimActionPayload.Action.LOAD : ClaimActionPayload.Action.CLAIM);
                }
            }
            graphics.text(font, "Upper rows: 18 px/chunk · Lower row: 36 px/chunk", x0, 523, 0xFF9FAFC3, true);
        }
    }

    /**
     * Draws the entry title overlay with two differently styled lines, centered horizontally and
     * placed 24 units above the vertical middle, with a width of the canvas less 40.
     */
    private static final class WelcomePreview extends ScaledClaimScreen {
        WelcomePreview() { super(Component.literal("Welcome HUD · render test"), 800, 560); }
        @Override protected void renderScaled(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            graphics.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF101C28);
            graphics.text(font, title, 26, 26, 0xFF9FAFC3, true);
            ClaimEntryTitleOverlay.draw(graphics, font,
                    ClaimEntryTitleOverlay.styled("Schloss von XY",
                            new ClaimTextStyle(0xFFCC55, "minecraft:default")),
                    ClaimEntryTitleOverlay.styled("im Wald der Tränen",
                            new ClaimTextStyle(0x55DDFF, "minecraft:uniform")),
                    canvasWidth() / 2F, canvasHeight() / 2F - 24,
                    canvasWidth() - 40, 1F, 255);
        }
    }

    /**
     * Lists every built-in font in a row of its own, with the font's name, a title sample at
     * double scale and a subtitle sample at normal size.
     */
    private static final class FontPreview extends ScaledClaimScreen {
        FontPreview() { super(Component.literal("Better Claim · Schriften"), 800, 560); }
        @Override protected void renderScaled(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            graphics.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF101C28);
            graphics.text(font, title, 26, 22, 0xFFFFC95B, true);
            // Rows share the canvas height less 65 evenly; for example, a 560-unit canvas with
            // five fonts gives each row (560 − 65) / 5 = 99 units.
            int rowHeight = (canvasHeight() - 65) / ClaimFonts.BUILT_IN.size();
            for (int i = 0; i < ClaimFonts.BUILT_IN.size(); i++) {
                int y = 52 + i * rowHeight; String fontId = ClaimFonts.BUILT_IN.get(i);
                ClaimUi.rule(graphics, 26, y - 6, canvasWidth() - 52);
                graphics.text(font, ClaimFonts.name(fontId), 26, y + 8, 0xFF9FAFC3, true);
                // The pose is pushed before translating and scaling and popped afterwards, so only
                // the title sample is doubled and the subtitle after it draws at normal size.
                graphics.pose().pushMatrix(); graphics.pose().translate(178, y);
                graphics.pose().scale(2F, 2F);
                graphics.text(font, ClaimEntryTitleOverlay.styled("Schloss von XY · Äöü ß 123",
                                new ClaimTextStyle(0xFFCC55, fontId)), 0, 0, 0xFFFFFFFF, true);
                graphics.pose().popMatrix();
                graphics.text(font, ClaimEntryTitleOverlay.styled("im Wald der Tränen · Grüße · 森林",
                        new ClaimTextStyle(0x55DDFF, fontId)), 178, y + 30, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Turns layout coordinates into a raw mouse event by multiplying with the screen's scale; at
     * scale 2 the point (179, 173) becomes (358, 346). The button number passes through unchanged.
     */
    private static MouseButtonEvent event(double x, double y, int button, float scale) {
        return new MouseButtonEvent(x * scale, y * scale,
                new net.minecraft.client.input.MouseButtonInfo(button, 0));
    }

    /**
     * Every failed check throws here with a shared prefix, so the first failure ends the run.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("Better Claim client smoke test: " + message);
    }
}
