/*
 * Drives the claim client screens through their mouse, keyboard and refresh handlers, and stops
 * with an IllegalStateException at the first check that does not hold. run is the single entry
 * point: it repeats the map, loader, pan, area, server-loader and parallel-reservation checks at
 * three window sizes, clearing ClaimClientState before each pass, then runs the admin, safety and
 * server-owner checks and the policy checks from ClaimReferencePolicyInputTest. Screens are built
 * fresh, and their private fields and methods are reached by reflection. Replies are fed through
 * ClaimClientState's apply methods carrying the screen's current nonce, so the screen treats them
 * as current. Pointer positions are given in unscaled units and multiplied by the screen's uiScale
 * before dispatch, and every check bumps one shared static counter that is reported once all
 * checks pass.
 */
package dev.telreren.client;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;
import dev.telreren.network.ChunkLoaderStatePayload;
import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3419;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_7172;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
final class ClaimReferenceClientInputTest {
	/**
	 * Number of check calls made so far, including a failing one. It is static and never reset
	 * here, so it accumulates across repeated run calls in one JVM.
	 */
	private static int checks;
	private ClaimReferenceClientInputTest() {}

	/**
	 * Sets the option held in music to 0 for the duration and restores the saved value in finally,
	 * so it is restored even when a check throws. Reflection and file errors are wrapped in
	 * IllegalStateException; a failing check already throws IllegalStateException and passes
	 * through unchanged.
	 */
	static void run(class_310 minecraft) {
		class_7172<Double> music = minecraft.field_1690.method_45578(class_3419.field_15250);
		double volume = music.method_41753();
		music.method_41748(0D);
		try {
			// Each pair is width then height. Every screen-level check is repeated at all three
			// sizes, so layout and scaled input are exercised at each one.
			for (int[] size : new int[][]{{720, 440}, {360, 220}, {1280, 720}}) {
				// Clearing shared client state first keeps snapshots or loader settings from the
				// previous size from leaking into the next pass.
				ClaimClientState.clear();
				checkScreen(size[0], size[1]);
				checkLoaders(size[0], size[1]);
				checkPan(size[0], size[1]);
				checkAreas(size[0], size[1]);
				checkServerLoaders(size[0], size[1]);
				checkParallelMap(size[0], size[1]);
			}
			// These run once at fixed sizes after the loop; checkSafetyAdmin loops over its own
			// three sizes.
			checkAdminTyping();
			checkSafetyAdmin();
			checkServerOwner();
			ClaimReferencePolicyInputTest.checkSizes();
			// Reached only when no check has thrown, so success is written as a constant true.
			JsonObject result = new JsonObject();
			result.addProperty("success", true);
			result.addProperty("original_client_assertions", checks);
			result.addProperty("original_policy_assertions", ClaimReferencePolicyInputTest.assertionCount());
			// Fixed at 3 to match the three-entry size array above. The two hex values that follow
			// are constant strings written as given.
			result.addProperty("window_sizes", 3);
			result.addProperty("native_screen_input", true);
			result.addProperty("original_client_source_sha256",
				"207D0616B093D5B471433A05CA8E5C16528EEFE4CC738EE9D3826B97B2EBF518");
			result.addProperty("original_policy_source_sha256",
				"693E76BEA000751507DD356CFC7E973466C78F1C747F67053E31234FDDF1B58D");
			// Written as reference-client-input-result.json under the directory from
			// minecraft.field_1697; Files.writeString creates the file or truncates an existing
			// one.
			Files.writeString(
				minecraft.field_1697.toPath().resolve("reference-client-input-result.json"), result.toString());
			LogUtils.getLogger().info("BETTER_CLAIM_REFERENCE_CLIENT_INPUT_PASSED: original client={} policy={} assertions at three sizes",
				checks, ClaimReferencePolicyInputTest.assertionCount());
		} catch (ReflectiveOperationException | IOException error) {
			// Only reflection and file errors reach this catch; the cause is kept on the new
			// exception.
			throw new IllegalStateException("Original client input test failed", error);
		} finally {
			// Restores the value captured before muting, whether the checks passed or not.
			music.method_41748(volume);
		}
	}

	/**
	 * Builds one catalog entry with fixed text and styles that checkAreas later compares against
	 * exactly: title Willkommen, colors #FFCC55 and #55DDFF, and subtitle font minecraft:uniform.
	 * server chooses ClaimEntry.SERVER_OWNER_ID and the name Server instead of a fixed player id.
	 * ordinal shifts x by three per step (ordinal 2 gives 206) and picks the nether only for
	 * ordinal 3. It also sets the id to new UUID(0, ordinal + 10), so ordinal 0 yields
	 * 00000000-0000-0000-0000-00000000000a.
	 */
	private static ClaimAreaSnapshotPayload.Area exampleArea(String type, boolean server, int size, int ordinal) {
		ClaimSnapshotPayload.ShownClaim claim = new ClaimSnapshotPayload.ShownClaim(
			200 + ordinal * 3, -400, server ? ClaimEntry.SERVER_OWNER_ID : "00000000-0000-0000-0000-000000000001",
			server ? "Server" : "Alex", type, ClaimRole.OWNER, 0, ClaimPermission.defaultMemberRights(), true,
			"Willkommen", "Am Spawn", false);
		return new ClaimAreaSnapshotPayload.Area(ordinal == 3 ? "minecraft:the_nether" : "minecraft:overworld",
			new UUID(0, ordinal + 10).toString(), size, true, true, claim,
			new ClaimWelcomeStyle(new ClaimTextStyle(0xFFCC55, "minecraft:default"),
				new ClaimTextStyle(0x55DDFF, "minecraft:uniform")));
	}

	/**
	 * Echoes the settings screen's current requestId, so the reply is taken as the answer to its
	 * latest request. A null area sends an empty list with a total of zero; otherwise it sends one
	 * area with a total of one. poll runs right away so the screen consumes the reply before the
	 * caller checks anything.
	 */
	private static void replySettings(ClaimSettingsScreen screen, ClaimAreaSnapshotPayload.Area area, String status)
		throws ReflectiveOperationException {
		ClaimClientState.applyAreas(new ClaimAreaSnapshotPayload((Integer) field(screen, "requestId"), 0,
			area == null ? 0 : 1, status, area == null ? List.of() : List.of(area)));
		screen.poll();
	}

	/**
	 * Walks the area catalog and the remote settings and welcome screens opened from it. It checks
	 * nonce ordering, pagination, search debounce, draft preservation and request serialization.
	 */
	private static void checkAreas(int width, int height) throws ReflectiveOperationException {
		ClaimAreasScreen screen = new ClaimAreasScreen(new ClaimMapScreen());
		screen.method_25423(class_310.method_1551(), width, height);
		ClaimAreaSnapshotPayload.Area example = exampleArea("Castle", false, 12, 0);
		class_4185[] rows = (class_4185[]) field(screen, "rows");
		int nonce = (Integer) field(screen, "requestId");
		// A reply tagged nonce - 1 is older than the current request and must be dropped, so row 0
		// stays hidden.
		ClaimClientState.applyAreas(new ClaimAreaSnapshotPayload(nonce - 1, 0, 1, "ok", List.of(example)));
		screen.method_25393();
		check(!rows[0].field_22764, "Out-of-order catalog replies must be ignored");
		// A total of 7 with six entries shown leaves one more, which is what must enable the next
		// button.
		ClaimClientState.applyAreas(new ClaimAreaSnapshotPayload(nonce, 0, 7, "ok",
			Collections.nCopies(6, example)));
		screen.method_25393();
		check(rows[0].field_22764 && rows[0].field_22763 && ((class_4185) field(screen, "next")).field_22763,
			"Catalog must display owned areas and enable pagination");
		class_342 search = (class_342) field(screen, "search");
		search.method_1852("Castle");
		// Seven method_25393 calls give the typed search time to fire a new request. The check
		// requires a fresh requestId and a reset to page 0.
		for (int i = 0; i < 7; i++) screen.method_25393();
		check(((int) field(screen, "requestId")) != nonce && field(screen, "page").equals(0),
			"Search must debounce and start from page one");
		// Answers the search request with its own id, so row 0 holds the matching area before it
		// is clicked.
		ClaimClientState.applyAreas(new ClaimAreaSnapshotPayload((Integer) field(screen, "requestId"), 0, 1, "ok", List.of(example)));
		screen.method_25393();
		// Offsets of 30 and 10 land inside the row; event scales them with uiScale into the
		// screen's input coordinates.
		MouseButtonEvent click = event(rows[0].method_46426() + 30, rows[0].method_46427() + 10, 0, screen.uiScale());
		check(inputClick(screen, click), "Area name must be selectable at every GUI scale");
		inputRelease(screen, click);
		// The click must have replaced the client's current screen, read back through
		// method_1551().field_1755, with a ClaimSettingsScreen.
		check(class_310.method_1551().field_1755 instanceof ClaimSettingsScreen, "Selecting an area must open its remote rights");
		ClaimSettingsScreen settings = (ClaimSettingsScreen) class_310.method_1551().field_1755;
		settings.method_25410(class_310.method_1551(), width, height);
		// Feeds the selected area back as the current reply, so the screen can show it without any
		// map snapshot.
		replySettings(settings, example, "ok");
		check(settings.editable() && settings.claim().name().equals("Castle")
			&& !settings.areaLabel().getString().contains("Owner"),
			"Remote settings must use the selected named server area without a map/level snapshot");
		class_342 nameDraft = (class_342) field(settings, "nameBox");
		nameDraft.method_1852("Unsaved name");
		settings.method_25395(nameDraft);
		// Three rounds show that the refresh and save interplay still holds after each
		// acknowledgement. First, 201 polls start a background refresh (waiting true) without
		// losing focus or the typed name. A save then gets a new requestId, and a second save
		// while one is pending keeps that id. Finally, a late reply for the refresh id is ignored.
		for (int refresh = 0; refresh < 3; refresh++) {
			for (int tick = 0; tick < 201; tick++) settings.poll();
			check(((boolean) field(settings, "waiting")) && settings.editable()
				&& nameDraft.method_25370() && nameDraft.method_1882().equals("Unsaved name"),
				"Background refresh must preserve permissions, focus and drafts");
			int refreshNonce = (Integer) field(settings, "requestId");
			settings.send(ClaimAreaActionPayload.Action.RENAME, "Saved name");
			int saveNonce = (Integer) field(settings, "requestId");
			check(saveNonce != refreshNonce && settings.editable(),
				"Save must supersede a background refresh without dimming controls");
			settings.send(ClaimAreaActionPayload.Action.RENAME, "Duplicate");
			check(((int) field(settings, "requestId")) == saveNonce,
				"Concurrent writes must still be serialized");
			// A not_owner reply accepted as current would stop editing, as the last check of this
			// method shows. This one carries the superseded refresh id and must have no effect.
			ClaimClientState.applyAreas(new ClaimAreaSnapshotPayload(refreshNonce, 0, 0, "not_owner", List.of()));
			settings.poll();
			check(settings.editable() && ((boolean) field(settings, "waiting")),
				"A superseded refresh must not overwrite the pending save");
			// Acknowledges the pending save with the current id, so each round starts from a
			// settled request.
			replySettings(settings, example, "updated");
		}
		// The welcome screen takes settings as its parent and reads its initial values from the
		// same area.
		ClaimWelcomeScreen welcome = new ClaimWelcomeScreen(settings);
		welcome.method_25423(class_310.method_1551(), width, height);
		class_342 title = (class_342) field(welcome, "titleBox");
		check(title.method_1882().equals("Willkommen"), "Remote entrance settings must use the same area's data");
		title.method_1852("Draft");
		// Calling method_25410 again must keep the typed title instead of reloading it from the
		// area.
		welcome.method_25410(class_310.method_1551(), width, height);
		check(((class_342) field(welcome, "titleBox")).method_1882().equals("Draft"),
			"Resizing remote welcome settings must preserve drafts");
		class_342 mainColor = (class_342) field(welcome, "titleColorBox"), subColor = (class_342) field(welcome, "subtitleColorBox");
		check(mainColor.method_1882().equals("#FFCC55") && subColor.method_1882().equals("#55DDFF")
			&& field(welcome, "subtitleFont").equals("minecraft:uniform"),
			"Welcome must initialize independent colors and fonts from the area");
		// Only the title color is edited, so the subtitle color must stay #55DDFF. One press of
		// titleFontButton then moves the title font from minecraft:default to minecraft:uniform.
		mainColor.method_1852("#AB12EF");
		clickWidget(welcome, "titleFontButton");
		check(field(welcome, "titleFont").equals("minecraft:uniform"), "Font button must cycle to the next available font");
		// Saving goes through the parent settings screen, which must now be waiting for a reply.
		clickWidget(welcome, "saveTitle");
		check((boolean) field(settings, "waiting"),
			"Welcome line save must use the parent's serialized request path");
		replySettings(settings, example, "updated");
		welcome.method_25410(class_310.method_1551(), width, height);
		check(((class_342) field(welcome, "titleColorBox")).method_1882().equals("#AB12EF")
			&& ((class_342) field(welcome, "subtitleColorBox")).method_1882().equals("#55DDFF")
			&& field(welcome, "titleFont").equals("minecraft:uniform"),
			"Resize and acknowledgements must preserve independent style drafts");
		// Captures the id, so the check can show that an invalid color produces no new request.
		int before = (Integer) field(settings, "requestId");
		((class_342) field(welcome, "titleColorBox")).method_1852("#GG0000");
		clickWidget(welcome, "saveTitle");
		check(((int) field(settings, "requestId")) == before, "Invalid hex input must not be submitted");
		// The font list may also hold other fonts, but each bundled entry must appear exactly
		// once; comparing the list size with a HashSet of it detects duplicates.
		List<?> fonts = (List<?>) field(welcome, "fonts");
		check(fonts.containsAll(ClaimFonts.BUILT_IN) && new HashSet<>(fonts).size() == fonts.size(),
			"Bundled font choices must be available once each alongside resource-pack fonts");
		// Previous from minecraft:uniform returns to minecraft:default. The loop starts at i = 1,
		// so each next press must land on BUILT_IN.get(i) in order after default.
		clickWidget(welcome, "titleFontPrevious");
		check(field(welcome, "titleFont").equals("minecraft:default"), "Previous font arrow must step backwards");
		for (int i = 1; i < ClaimFonts.BUILT_IN.size(); i++) {
			clickWidget(welcome, "titleFontNext");
			check(field(welcome, "titleFont").equals(ClaimFonts.BUILT_IN.get(i)),
				"Every bundled font must be reachable in stable order");
		}
		check(field(welcome, "subtitleFont").equals("minecraft:uniform"), "Changing the title font must preserve the subtitle font");
		welcome.method_25410(class_310.method_1551(), width, height);
		// After the loop the title font is the last bundled entry, expected here to be
		// better_claim:retro, and it must persist through method_25410.
		check(field(welcome, "titleFont").equals("better_claim:retro"), "Bundled font selection must survive resizing");
		// A GET followed by an empty not_owner reply with the current id models losing ownership;
		// the screen must drop its claim and stop editing.
		settings.send(ClaimAreaActionPayload.Action.GET, "");
		replySettings(settings, null, "not_owner");
		check(!settings.editable() && settings.claim() == null, "Revoked remote permissions must disable settings");
		ClaimClientState.clear();
	}

	/**
	 * Checks the admin settings screen at 360x220 and 720x440. It covers typing into the XP cost,
	 * switching between the claim and loader pages, and cycling payment modes. It also requires
	 * every draft to survive method_25410 and appear in draftSettings.
	 */
	private static void checkAdminTyping() throws ReflectiveOperationException {
		ClaimAdminScreen screen = new ClaimAdminScreen(new AdminSnapshotPayload(true, true, 128, 0, 10, true, true, true));
		screen.method_25423(class_310.method_1551(), 360, 220);
		Field field = ClaimAdminScreen.class.getDeclaredField("costBox");
		field.setAccessible(true);
		class_342 box = (class_342) field.get(screen);
		MouseButtonEvent click = event(box.method_46426() + 20, box.method_46427() + 10, 0, screen.uiScale());
		check(inputClick(screen, click), "Admin XP field must receive the scaled mouse click");
		inputRelease(screen, click);
		// After these two calls on the box, the three typed characters must leave exactly 100 in
		// it.
		box.method_1872(false);
		box.method_1884(0);
		// Each character goes through the screen's method_25400 rather than the box, so routing
		// input to the clicked box is part of the check.
		for (int c : new int[]{'1', '0', '0'}) {
			check(screen.method_25400((char) c, 0), "Admin XP field must accept keyboard input");
		}
		check(box.method_1882().equals("100"), "Typing 100 must set the configured XP draft to 100");
		screen.method_25410(class_310.method_1551(), 720, 440);
		check(((class_342) field.get(screen)).method_1882().equals("100"), "Resizing must preserve unsaved XP costs");
		// page is private and takes a boolean. true brings up the loader fields and false the
		// claim fields, as the visibility checks below confirm.
		Method page = ClaimAdminScreen.class.getDeclaredMethod("page", boolean.class);
		page.setAccessible(true);
		page.invoke(screen, true);
		// serverChunkLoading starts true; the click that follows turns it off, which the combined
		// draft check later expects.
		check(screen.draftSettings().serverChunkLoading(), "Server loaders must initially run independently");
		clickWidget(screen, "serverLoadingButton");
		Field loaderField = ClaimAdminScreen.class.getDeclaredField("loaderCostBox");
		loaderField.setAccessible(true);
		class_342 loaderCost = (class_342) loaderField.get(screen);
		check(loaderCost.field_22764 && !((class_342) field.get(screen)).field_22764,
			"Admin settings must have separate claim/loader pages");
		// Turning on loader doubling must leave claim doubling off.
		clickWidget(screen, "loaderDoublingButton");
		check(screen.draftSettings().loaderPayment().doubling()
				&& !screen.draftSettings().claimPayment().doubling(),
			"Loader price doubling must be independent from claim pricing");
		// Sets the loader cost while the claim cost still holds 100, so the resize can show both
		// drafts are kept apart.
		loaderCost.method_1852("250");
		screen.method_25410(class_310.method_1551(), 360, 220);
		check(((class_342) loaderField.get(screen)).method_1882().equals("250")
			&& ((class_342) field.get(screen)).method_1882().equals("100"),
			"Resize must preserve independent claim and loader XP drafts");
		check(screen.draftSettings().loaderPayment().doubling(), "Resize must preserve the loader doubling draft");
		// loaderPaymentButton cycles the loader mode. From XP, one press shows the item fields, a
		// second hides both item and XP fields, and a third returns to XP with its stored 250.
		clickWidget(screen, "loaderPaymentButton");
		check(((class_342) field(screen, "loaderItemBox")).field_22764
				&& !((class_342) loaderField.get(screen)).field_22764,
			"Item mode must show the item and quantity fields");
		((class_342) field(screen, "loaderItemBox")).method_1852("minecraft:diamond");
		((class_342) field(screen, "loaderItemCountBox")).method_1852("7");
		((class_342) field(screen, "serverLimitBox")).method_1852("0");
		// Item id, count 7 and server cap 0 must all survive a resize back to 720x440.
		screen.method_25410(class_310.method_1551(), 720, 440);
		check(((class_342) field(screen, "loaderItemCountBox")).method_1882().equals("7")
			&& ((class_342) field(screen, "loaderItemBox")).method_1882().equals("minecraft:diamond")
			&& ((class_342) field(screen, "serverLimitBox")).method_1882().equals("0"),
			"Resize must preserve item costs and unlimited server cap");
		clickWidget(screen, "loaderPaymentButton");
		check(!((class_342) field(screen, "loaderItemBox")).field_22764
				&& !((class_342) loaderField.get(screen)).field_22764,
			"Free mode must hide inactive payment fields");
		clickWidget(screen, "loaderPaymentButton");
		check(((class_342) loaderField.get(screen)).field_22764
				&& ((class_342) loaderField.get(screen)).method_1882().equals("250"),
			"Returning to XP must preserve its independent amount");
		page.invoke(screen, false);
		// Back on the claim page, one paymentButton press switches claim payment to item mode and
		// claimDoublingButton turns claim doubling on. The loader item box stays hidden
		// throughout.
		clickWidget(screen, "paymentButton");
		clickWidget(screen, "claimDoublingButton");
		check(((class_342) field(screen, "itemBox")).field_22764
				&& !((class_342) field(screen, "loaderItemBox")).field_22764,
			"Claim and loader item settings must remain separate");
		((class_342) field(screen, "itemBox")).method_1852("minecraft:emerald");
		((class_342) field(screen, "itemCountBox")).method_1852("5");
		// The draft must combine both pages. Claim pays 5 emeralds but keeps its 100 XP draft, and
		// the loader pays 250 XP with server cap 0. Server loading is off from the earlier toggle,
		// and doubling is on for both.
		AdminActionPayload draft = screen.draftSettings();
		check(draft.valid() && draft.claimPayment().mode() == ClaimPayment.Mode.ITEM
				&& draft.claimPayment().items() == 5 && draft.claimPayment().itemId().equals("minecraft:emerald")
				&& draft.loaderPayment().mode() == ClaimPayment.Mode.XP && draft.loaderCost() == 250
				&& draft.claimPayment().xp() == 100 && draft.serverLoaderLimit() == 0
				&& !draft.serverChunkLoading() && draft.chunkLoading()
				&& draft.claimPayment().doubling() && draft.loaderPayment().doubling(),
			"Save payload must contain the exact active payment settings and independent stored drafts");
		((class_342) field(screen, "itemCountBox")).method_1852("");
		// With the item count emptied, the next press moves claim payment on to free mode; the
		// blank count must not make the draft invalid.
		clickWidget(screen, "paymentButton");
		check(screen.draftSettings().valid()
			&& screen.draftSettings().claimPayment().mode() == ClaimPayment.Mode.FREE,
			"Inactive unfinished item input must not prevent switching to free payments");
	}

	/**
	 * Runs its own three sizes with a fresh admin screen per size. It checks the adjacency toggle
	 * and the safety tab's three timer fields.
	 */
	private static void checkSafetyAdmin() throws ReflectiveOperationException {
		for (int[] size : new int[][]{{360, 220}, {720, 440}, {1280, 720}}) {
			ClaimAdminScreen screen = new ClaimAdminScreen(new AdminSnapshotPayload(true, true, 500, 0, 10, true, true, true));
			screen.method_25423(class_310.method_1551(), size[0], size[1]);
			// adjacentButton flips draftSettings().adjacent() from true to false, and a second
			// press restores it.
			clickWidget(screen, "adjacentButton");
			check(!screen.draftSettings().adjacent(),
				"Allow separate bases must disable the server adjacency restriction");
			screen.method_25410(class_310.method_1551(), size[0], size[1]);
			check(!screen.draftSettings().adjacent(), "Separate-base draft survives resize");
			clickWidget(screen, "adjacentButton");
			check(screen.draftSettings().adjacent(),
				"Turning separate bases off must restore the restriction");
			// safetyPage exists both as a private method, invoked here, and as a boolean field
			// read after the resize; both are looked up by name.
			Method method = ClaimAdminScreen.class.getDeclaredMethod("safetyPage");
			method.setAccessible(true);
			method.invoke(screen);
			check(((class_342) field(screen, "claimDelayBox")).field_22764
					&& !((class_342) field(screen, "costBox")).field_22764,
				"Safety tab must expose its own fields");
			((class_342) field(screen, "claimDelayBox")).method_1852("0");
			// Only the claim delay changes to 0; the other two values must stay at 30 and 60.
			check(screen.draftSettings().safety().equals(new ClaimSafetySettings(0, 30, 60)),
				"Admin can disable reservations without disabling combat or PvP timers");
			screen.method_25410(class_310.method_1551(), size[0], size[1]);
			check((boolean) field(screen, "safetyPage")
					&& ((class_342) field(screen, "claimDelayBox")).method_1882().equals("0"),
				"Safety drafts and current tab survive resize");
			((class_342) field(screen, "pvpDelayBox")).method_1852("9999");
			// 9999 in pvpDelayBox must make the whole draft invalid.
			check(!screen.draftSettings().valid(), "Out-of-range timers must not submit");
		}
		LogUtils.getLogger().info("BETTER_CLAIM_SAFETY_UI_PASSED: independent zero switches, bounds and preserved drafts at three sizes");
	}

	/**
	 * Enables player loaders through a loading state, then checks three things. The loader tab
	 * must select chunks in LOAD mode without claiming, and the unclaim button must switch to
	 * UNLOAD and empty the selection. Disabling loaders must hide the tab and reset to CLAIM on
	 * the next method_25393.
	 */
	private static void checkLoaders(int width, int height) throws ReflectiveOperationException {
		ClaimClientState.applyLoading(new ChunkLoaderStatePayload(true, 0, 4, 100));
		ClaimMapScreen screen = new ClaimMapScreen();
		screen.method_25423(class_310.method_1551(), width, height);
		float scale = screen.uiScale();
		Field field = ClaimMapScreen.class.getDeclaredField("selection");
		field.setAccessible(true);
		ClaimSelection selection = (ClaimSelection) field.get(screen);
		pressButton(screen, "loadersTabButton", scale);
		pressButton(screen, "claimButton", scale);
		// Positions are in unscaled units. A drag of 18 by 18 from here must cover a 2 by 2 block,
		// so four chunks.
		double x = 179, y = 173;
		MouseButtonEvent start = event(x, y, 0, scale);
		MouseButtonEvent end = event(x + 18, y + 18, 0, scale);
		inputClick(screen, start);
		// Drag deltas are scaled by hand because inputDrag passes them through as given, unlike
		// positions, which event scales.
		inputDrag(screen, end, 18 * scale, 18 * scale);
		inputRelease(screen, end);
		check(selection.mode() == ClaimActionPayload.Action.LOAD && selection.chunks().size() == 4,
			"Loader drag must select four chunks without claiming");
		MouseButtonEvent right = event(x, y, 1, scale);
		inputClick(screen, right);
		inputRelease(screen, right);
		check(selection.mode() == ClaimActionPayload.Action.LOAD && selection.chunks().size() == 4,
			"Right click must preserve loader mode and selection");
		pressButton(screen, "unclaimButton", scale);
		check(selection.mode() == ClaimActionPayload.Action.UNLOAD && selection.chunks().isEmpty(),
			"Explicit disable changes only the loader action");
		// Player loaders are now off; the next method_25393 must react without any click.
		ClaimClientState.applyLoading(new ChunkLoaderStatePayload(false, 0, 4, 100));
		screen.method_25393();
		Field buttonField = ClaimMapScreen.class.getDeclaredField("loadersTabButton");
		buttonField.setAccessible(true);
		check(!((class_4185) buttonField.get(screen)).field_22764 && selection.chunks().isEmpty()
			&& selection.mode() == ClaimActionPayload.Action.CLAIM,
			"Disabling loaders must hide the feature and clear loader selection immediately");
		ClaimClientState.clear();
	}

	/**
	 * Checks the map control layout and the basic gestures at one size: click, rectangle drag,
	 * right click, middle-button pan, discard, and right click in removal mode.
	 */
	private static void checkScreen(int width, int height) throws ReflectiveOperationException {
		ClaimMapScreen screen = new ClaimMapScreen();
		screen.method_25423(class_310.method_1551(), width, height);
		Field field = ClaimMapScreen.class.getDeclaredField("selection");
		field.setAccessible(true);
		ClaimSelection selection = (ClaimSelection) field.get(screen);
		float scale = screen.uiScale();
		class_4185 center = (class_4185) field(screen, "centerButton");
		class_4185 plus = (class_4185) field(screen, "zoomInButton");
		class_4185 minus = (class_4185) field(screen, "zoomOutButton");
		// Center sits at x 34. Plus shares its left edge, and minus's right edge matches Center's
		// right edge. Plus and minus have equal widths and sit on one row 4 units below Center's
		// bottom.
		check(center.method_46426() == 34
				&& plus.method_46426() == center.method_46426()
				&& minus.method_46426() + minus.method_25368() == center.method_46426() + center.method_25368(),
			"Center and zoom row must share the left and right edges");
		check(plus.method_46427() == minus.method_46427()
				&& plus.method_46427() == center.method_46427() + center.method_25364() + 4
				&& plus.method_25368() == minus.method_25368(),
			"Equal-sized plus/minus buttons must be side by side below Center");
		// Zoom in must grow cell and zoom out must return it to exactly the starting value.
		int cellBefore = (Integer) field(screen, "cell");
		pressButton(screen, "zoomInButton", scale);
		check(((int) field(screen, "cell")) > cellBefore, "Relocated zoom-in must work");
		pressButton(screen, "zoomOutButton", scale);
		check(((int) field(screen, "cell")) == cellBefore, "Relocated zoom-out must work");
		pressButton(screen, "centerButton", scale);
		check(selection.chunks().isEmpty(), "Map controls must never select chunks");
		// Same start point as the loader checks. A drag of 18 by 36 must span 2 columns by 3 rows,
		// giving the six chunks checked below.
		double x = 179, y = 173;
		MouseButtonEvent start = event(x, y, 0, scale);
		check(selection.mode() == ClaimActionPayload.Action.CLAIM, "Map starts ready to select claims");
		inputClick(screen, start);
		inputRelease(screen, start);
		check(selection.mode() == ClaimActionPayload.Action.CLAIM && selection.chunks().size() == 1, "Left click must select a claim");
		selection.clear();
		inputClick(screen, start);
		MouseButtonEvent end = event(x + 18, y + 36, 0, scale);
		inputDrag(screen, end, 18 * scale, 36 * scale);
		inputRelease(screen, end);
		check(selection.chunks().size() == 6 && !selection.isDragging(), "Scaled rectangle must select all six chunks");
		MouseButtonEvent right = event(x, y, 1, scale);
		inputClick(screen, right);
		inputRelease(screen, right);
		check(selection.mode() == ClaimActionPayload.Action.CLAIM && selection.chunks().size() == 6,
			"Right click must preserve all selected chunks and mode");
		// Button 2 drags the view horizontally; the six selected chunks must stay as they are.
		MouseButtonEvent middle = event(x, y, 2, scale);
		inputClick(screen, middle);
		inputDrag(screen, event(x + 18, y, 2, scale), 18 * scale, 0);
		inputRelease(screen, middle);
		check(selection.chunks().size() == 6, "Panning must not change selection");
		pressButton(screen, "discardButton", scale);
		check(selection.chunks().isEmpty(), "Discard button must clear the selection");
		// In removal mode a right click must add nothing to the empty selection.
		pressButton(screen, "unclaimButton", scale);
		inputClick(screen, right);
		inputRelease(screen, right);
		check(selection.chunks().isEmpty(), "Right click in removal mode must never mark chunks");
		// method_25421 must return false for the map screen.
		check(!screen.method_25421(), "Map must let the integrated server process requests");
	}

	/**
	 * Resets state and builds a selection with a current preview. It applies an overworld snapshot
	 * and a reservation list with three cells, and makes a selection through press and release on
	 * ClaimSelection. It then invokes requestPreview reflectively and answers ok with that
	 * request's own previewNonce. checkParallelMap calls it twice, so both scenarios start from
	 * the same baseline.
	 */
	private static void parallelMapFixture(ClaimMapScreen screen) throws ReflectiveOperationException {
		ClaimClientState.clear();
		ClaimClientState.apply(new ClaimSnapshotPayload(0, 0, 0, 0, "minecraft:overworld", 2, 500, 0, false, List.of()));
		ClaimClientState.applyReservations(new ClaimReservationPayload("minecraft:overworld", 31, 0, 2, 3, List.of(
			new ClaimReservationPayload.Cell(0, 0, "Alex", 31), new ClaimReservationPayload.Cell(1, 0, "Alex", 31),
			new ClaimReservationPayload.Cell(3, 0, "Alex", 60))));
		ClaimSelection selection = (ClaimSelection) field(screen, "selection");
		selection.press(0, 1, 6);
		selection.release(0, 2, 6);
		Method preview = ClaimMapScreen.class.getDeclaredMethod("requestPreview");
		preview.setAccessible(true);
		preview.invoke(screen);
		ClaimClientState.applyPreview(new ClaimPreviewPayload((Integer) field(screen, "previewNonce"), "ok", 0, 7));
	}

	/**
	 * Calls method_25394 with a new class_332 on the client's method_22940().method_23000();
	 * checkParallelMap calls this before reading button state.
	 */
	private static void renderMap(ClaimMapScreen screen) {
		screen.method_25394(new class_332(class_310.method_1551(),
			class_310.method_1551().method_22940().method_23000()), 0, 0, 0);
	}

	/**
	 * Checks that a new selection can be confirmed while earlier reservation timers run. An
	 * accepted batch must clear only the draft, and a limit preview must still block confirmation.
	 */
	private static void checkParallelMap(int width, int height) throws ReflectiveOperationException {
		ClaimClientState.clear();
		ClaimMapScreen screen = new ClaimMapScreen();
		screen.method_25423(class_310.method_1551(), width, height);
		parallelMapFixture(screen);
		renderMap(screen);
		class_4185 confirm = (class_4185) field(screen, "confirmButton");
		check(ClaimClientState.ownReservation() && confirm.field_22763,
			"Another selection remains claimable while two earlier timers are running");
		// Clicking confirm must start a submission, marked by the private submitting flag.
		clickWidget(screen, "confirmButton");
		check((boolean) field(screen, "submitting"), "Confirmation starts a separate request during pending reservations");
		// The reserved result echoes submitNonce, so the screen takes it as the answer to its
		// submission. A new reservation list reusing the current cells follows.
		ClaimClientState.applyResult(new ClaimResultPayload((Integer) field(screen, "submitNonce"), "reserved"));
		screen.method_25393();
		ClaimClientState.applyReservations(new ClaimReservationPayload("minecraft:overworld", 31, 0, 3, 5,
			ClaimClientState.reservations().cells()));
		renderMap(screen);
		check(((ClaimSelection) field(screen, "selection")).chunks().isEmpty() && !confirm.field_22763,
			"Accepted batch clears only the draft selection");
		// With the draft empty, the discard button must stay active and show the
		// better_claim.safety.cancel translation.
		class_4185 cancel = (class_4185) field(screen, "discardButton");
		check(cancel.field_22763 && cancel.method_25369().getString()
			.equals(class_2561.method_43471("better_claim.safety.cancel").getString()),
			"Empty selection exposes explicit cancellation of all running batches");
		parallelMapFixture(screen);
		// A limit preview for 501, with the fixture's reservations still present, must leave
		// confirm inactive.
		ClaimClientState.applyPreview(new ClaimPreviewPayload((Integer) field(screen, "previewNonce"), "limit", 0, 501));
		renderMap(screen);
		check(!confirm.field_22763, "A pending reservation does not bypass a combined-limit rejection");
		ClaimClientState.clear();
		LogUtils.getLogger().info("BETTER_CLAIM_PARALLEL_MAP_UI_PASSED at {}x{}", width, height);
	}

	/**
	 * Delegates to clickWidget, which reads the scale from the screen itself.
	 */
	private static void pressButton(ClaimMapScreen screen, String fieldName, float scale) throws ReflectiveOperationException {
		clickWidget(screen, fieldName);
	}

	/**
	 * Clicks the centre of the named class_4185 field; for example, a button at x 10 with width 40
	 * is hit at 30 before scaling. getDeclaredField only sees fields declared on the screen's own
	 * runtime class, not inherited ones. The press must be consumed, and the release result is
	 * ignored.
	 */
	private static void clickWidget(ScaledClaimScreen screen, String fieldName) throws ReflectiveOperationException {
		float scale = screen.uiScale();
		Field field = screen.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		class_4185 button = (class_4185) field.get(screen);
		MouseButtonEvent event = event(button.method_46426() + button.method_25368() / 2D,
			button.method_46427() + button.method_25364() / 2D, 0, scale);
		check(inputClick(screen, event), "Scaled button must receive left click: " + fieldName);
		inputRelease(screen, event);
	}

	/**
	 * Reads any field declared directly on the object's runtime class, private ones included. A
	 * missing name throws NoSuchFieldException, which is a ReflectiveOperationException. Primitive
	 * fields come back boxed, hence the Integer and Boolean casts at call sites.
	 */
	private static Object field(Object screen, String name) throws ReflectiveOperationException {
		Field field = screen.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(screen);
	}

	/**
	 * Checks that ownerButton appears only with the longer snapshot form, that it switches to
	 * server claims, and that dropping back to the shorter form cancels server mode and its
	 * selection.
	 */
	private static void checkServerOwner() throws ReflectiveOperationException {
		ClaimClientState.clear();
		ClaimMapScreen screen = new ClaimMapScreen();
		screen.method_25423(class_310.method_1551(), 720, 440);
		check(!((class_4185) field(screen, "ownerButton")).field_22764,
			"Non-admins must not see server ownership controls");
		// With this longer ClaimSnapshotPayload constructor, ownerButton must become visible. The
		// screen is set up again with method_25423 before the check.
		ClaimClientState.apply(new ClaimSnapshotPayload(0, 0, 0, 0, "minecraft:overworld",
			0, 128, 100, false, true, 3, 1, List.of()));
		screen.method_25423(class_310.method_1551(), 720, 440);
		check(((class_4185) field(screen, "ownerButton")).field_22764,
			"Admins must see server ownership even without operator bypass");
		pressButton(screen, "ownerButton", screen.uiScale());
		check((boolean) field(screen, "serverClaims"), "Owner toggle must select server claims");
		inputClick(screen, event(190, 180, 0, screen.uiScale()));
		inputRelease(screen, event(190, 180, 0, screen.uiScale()));
		// The shorter constructor is the form under which ownerButton was hidden. After
		// method_25393 the screen must leave server mode and drop its selection.
		ClaimClientState.apply(new ClaimSnapshotPayload(0, 0, 0, 0, "minecraft:overworld",
			0, 128, 100, false, List.of()));
		screen.method_25393();
		check(!(boolean) field(screen, "serverClaims")
				&& ((ClaimSelection) field(screen, "selection")).chunks().isEmpty(),
			"Revoking admin access must cancel server selection");
		ClaimClientState.clear();
	}

	/**
	 * With player loaders off and an admin snapshot applied, checks that loader controls appear
	 * only in server scope. They must survive a loading state under which enabledFor is false for
	 * both owner types, and vanish when scope or admin rights change.
	 */
	private static void checkServerLoaders(int width, int height) throws ReflectiveOperationException {
		ClaimClientState.clear();
		ClaimClientState.applyLoading(new ChunkLoaderStatePayload(false, 0, 4, 100));
		ClaimClientState.apply(new ClaimSnapshotPayload(0, 0, 0, 0, "minecraft:overworld",
				0, 128, 0, false, true, 2, 1, List.of()));
		ClaimMapScreen screen = new ClaimMapScreen();
		screen.method_25423(class_310.method_1551(), width, height);
		check(!((class_4185) field(screen, "loadersTabButton")).field_22764,
				"Player loader controls must stay hidden even for an admin in player mode");
		pressButton(screen, "ownerButton", screen.uiScale());
		check(((class_4185) field(screen, "loadersTabButton")).field_22764,
				"Server mode must expose loader controls with player loaders disabled");
		pressButton(screen, "loadersTabButton", screen.uiScale());
		ClaimSelection selection = (ClaimSelection) field(screen, "selection");
		check(selection.mode() == ClaimActionPayload.Action.LOAD,
				"Admins can select server loaders with player loaders disabled");
		// Seven-argument loading state. After it the admin loader tab must remain usable even
		// though enabledFor is false for both arguments, as checked near the end.
		ClaimClientState.applyLoading(new ChunkLoaderStatePayload(false, 0, 4, ClaimPayment.xp(0), ClaimPayment.xp(100), 0, false));
		screen.method_25393();
		check(((class_4185) field(screen, "loadersTabButton")).field_22764
				&& (boolean) field(screen, "loaderTab"),
				"Pausing server loaders must retain admin controls for deactivation");
		pressButton(screen, "unclaimButton", screen.uiScale());
		check(selection.mode() == ClaimActionPayload.Action.UNLOAD,
				"A paused server loader can still be selected for deactivation");
		inputClick(screen, event(190, 180, 0, screen.uiScale()));
		inputRelease(screen, event(190, 180, 0, screen.uiScale()));
		// Toggling back to player scope, where loaders are disabled, must close the tab, reset to
		// CLAIM and empty the selection.
		pressButton(screen, "ownerButton", screen.uiScale());
		check(!(boolean) field(screen, "loaderTab") && !((class_4185) field(screen, "loadersTabButton")).field_22764
				&& selection.mode() == ClaimActionPayload.Action.CLAIM
				&& selection.chunks().isEmpty(),
				"Changing to disabled player scope must clear the old loader selection");
		// Re-enters server scope and the loader tab, then applies the short snapshot form so
		// rights are revoked while the tab is open.
		pressButton(screen, "ownerButton", screen.uiScale());
		pressButton(screen, "loadersTabButton", screen.uiScale());
		ClaimClientState.apply(new ClaimSnapshotPayload(0, 0, 0, 0, "minecraft:overworld",
				0, 128, 0, false, List.of()));
		screen.method_25393();
		check(!(boolean) field(screen, "serverClaims") && !(boolean) field(screen, "loaderTab")
				&& !((class_4185) field(screen, "loadersTabButton")).field_22764,
				"Revoked admins must immediately lose server loader controls");
		// The last applied loading state is still the seven-argument one, so enabledFor must be
		// false for both arguments.
		ChunkLoaderStatePayload state = ClaimClientState.loading();
		check(!state.enabledFor(false) && !state.enabledFor(true),
				"Paused owner types must hide their active loader overlays");
		// The four-argument state with false first must make enabledFor true only for true.
		ClaimClientState.applyLoading(new ChunkLoaderStatePayload(false, 0, 4, 100));
		check(ClaimClientState.loading().enabledFor(true)
				&& !ClaimClientState.loading().enabledFor(false),
				"Ordinary players must still see active server loader overlays when player loaders are disabled");
		ClaimClientState.clear();
	}

	/**
	 * Runs for each of four selection modes and for both pan buttons, 1 and 2. Each run builds a
	 * fresh screen with loaders enabled, makes a selection with a left press and release, and
	 * saves it with selection.save(). It then checks that no pan sequence changes that saved
	 * state.
	 */
	private static void checkPan(int width, int height) throws ReflectiveOperationException {
		int left = 0, right = 1;
		for (ClaimActionPayload.Action mode : new ClaimActionPayload.Action[]{ClaimActionPayload.Action.CLAIM,
				ClaimActionPayload.Action.UNCLAIM, ClaimActionPayload.Action.LOAD, ClaimActionPayload.Action.UNLOAD}) {
			for (int button : new int[]{right, 2}) {
				ClaimClientState.applyLoading(new ChunkLoaderStatePayload(true, 0, 4, 100));
				ClaimMapScreen screen = new ClaimMapScreen();
				screen.method_25423(class_310.method_1551(), width, height);
				float scale = screen.uiScale();
				if (mode.loading()) pressButton(screen, "loadersTabButton", scale);
				pressButton(screen, mode == ClaimActionPayload.Action.CLAIM || mode == ClaimActionPayload.Action.LOAD
					? "claimButton" : "unclaimButton", scale);
				ClaimSelection selection = (ClaimSelection) field(screen, "selection");
				double x = 179, y = 173;
				// Press at (x, y) and release at (x + 18, y + 18) with no drag event between; the
				// saved state is the baseline for every later comparison.
				inputClick(screen, event(x, y, left, scale));
				inputRelease(screen, event(x + 18, y + 18, left, scale));
				ClaimSelection.State before = selection.save();
				int cx = (Integer) field(screen, "centerX"), cz = (Integer) field(screen, "centerZ");
				// Pans by 36 units across and 18 down with the chosen pan button, starting well
				// clear of the selection.
				inputClick(screen, event(x + 72, y, button, scale));
				inputDrag(screen, event(x + 108, y + 18, button, scale), 36 * scale, 18 * scale);
				int movedX = (Integer) field(screen, "centerX"), movedZ = (Integer) field(screen, "centerZ");
				int cell = (Integer) field(screen, "cell"); double offsetX = (Double) field(screen, "panX"), offsetZ = (Double) field(screen, "panZ");
				// centerX and centerZ move in whole cells while panX and panZ hold the remainder.
				// So cells moved times cell, plus the offset, must equal the 36 by 18 unit drag.
				// With a cell of 16, a 2-cell shift plus an offset of 4 gives 36.
				check(Math.abs((cx - movedX) * cell + offsetX - 36) < .001
						&& Math.abs((cz - movedZ) * cell + offsetZ - 18) < .001,
						"Right/middle drag must pan in all four modes");
				inputRelease(screen, event(x + 108, y + 18, button, scale));
				check(before.equals(selection.save()), "Panning must preserve mode and the complete selection");
				// A left drag starts a rectangle, then a pan-button press in the middle of it must
				// roll back to the baseline and end dragging.
				inputClick(screen, event(x + 72, y, left, scale));
				inputDrag(screen, event(x + 90, y + 18, left, scale), 18 * scale, 18 * scale);
				inputClick(screen, event(x + 90, y + 18, button, scale));
				check(before.equals(selection.save()) && !selection.isDragging(),
						"Pan interrupts and rolls back only the unfinished rectangle");
				// After the pan ends, a left drag and release with no fresh left press must not
				// create a selection.
				inputDrag(screen, event(x + 108, y + 18, button, scale), 18 * scale, 0);
				inputRelease(screen, event(x + 108, y + 18, button, scale));
				inputDrag(screen, event(x + 126, y + 18, left, scale), 18 * scale, 0);
				inputRelease(screen, event(x + 126, y + 18, left, scale));
				check(before.equals(selection.save()), "A leftover left release must never create a selection after pan");
				// The pan button is held while a left click and release arrive; the selection must
				// be untouched.
				inputClick(screen, event(x, y, button, scale));
				inputClick(screen, event(x, y, left, scale));
				inputRelease(screen, event(x, y, left, scale));
				inputRelease(screen, event(x, y, button, scale));
				check(before.equals(selection.save()), "Left clicks during pan must never change selection");
				// Discard empties the selection. One left click then selects a single chunk in the
				// mode chosen for this run.
				pressButton(screen, "discardButton", scale);
				inputClick(screen, event(x, y, left, scale));
				inputRelease(screen, event(x, y, left, scale));
				check(selection.mode() == mode && selection.chunks().size() == 1,
					"Selection resumes in the unchanged mode after panning");
				// Leaves a left press open, then method_25410 must clear leftMapDown and end
				// dragging.
				inputClick(screen, event(x + 90, y, left, scale));
				screen.method_25410(class_310.method_1551(), width, height);
				check(!((boolean) field(screen, "leftMapDown")) && !selection.isDragging(),
					"Resizing must cancel an incomplete gesture");
			}
		}
		ClaimClientState.clear();
	}

	/**
	 * Converts unscaled positions to the screen's input space by multiplying by scale, so (179,
	 * 173) at scale 2 becomes (358, 346). The button number is kept as is: callers use 0 for left,
	 * 1 for right and 2 for middle.
	 */
	private static MouseButtonEvent event(double x, double y, int button, float scale) {
		return new MouseButtonEvent(x * scale, y * scale, button);
	}

	/**
	 * Forwards to method_25402 with the event's position and button, returning whether the screen
	 * handled the press.
	 */
	private static boolean inputClick(ScaledClaimScreen screen, MouseButtonEvent event) {
		return screen.method_25402(event.x(), event.y(), event.button());
	}

	/**
	 * Forwards to method_25406 the same way; callers mostly ignore its result.
	 */
	private static boolean inputRelease(ScaledClaimScreen screen, MouseButtonEvent event) {
		return screen.method_25406(event.x(), event.y(), event.button());
	}

	/**
	 * dx and dy reach method_25403 unchanged, so callers pass them already scaled.
	 */
	private static boolean inputDrag(ScaledClaimScreen screen, MouseButtonEvent event, double dx, double dy) {
		return screen.method_25403(event.x(), event.y(), event.button(), dx, dy);
	}

	/**
	 * Read by callers outside this class for their own reporting; the value includes every check
	 * made so far.
	 */
	static int assertionCount() { return checks; }

	/**
	 * Counts before testing, so a failing check is counted too. The exception then stops run
	 * before any result is written.
	 */
	private static void check(boolean condition, String message) {
		checks++;
		if (!condition) throw new IllegalStateException("Better Claim client smoke test: " + message);
	}
}
