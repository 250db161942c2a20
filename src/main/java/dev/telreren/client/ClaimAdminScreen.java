/*
 * Operator screen that edits server settings as drafts and sends them as one AdminActionPayload.
 * load() copies the toggles and payment modes from an AdminSnapshotPayload, and init() builds the
 * widgets for all four pages, recording each in cells. refresh() then shows only the current
 * page's cells whose condition holds, relabels the toggles and enables Save while the draft is
 * valid. save() sends the draft, and applySnapshot() takes the answer, reloading the drafts and
 * rebuilding the boxes when the save was accepted. refresh() also runs every frame from
 * renderScaled, which draws labels and frames for the visible cells.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimPayment;
import dev.telreren.claim.ClaimRentConfig;
import dev.telreren.claim.ClaimRentSettings;
import dev.telreren.claim.ClaimSafetySettings;
import dev.telreren.network.AdminActionPayload;
import dev.telreren.network.AdminSnapshotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Server settings for operators: prices, limits, safety delays and rent, saved as one AdminActionPayload. */
final class ClaimAdminScreen extends ScaledClaimScreen {
	/**
	 * Indices match the page numbers in cells and current(); the first two also name the rent
	 * column headings.
	 */
	private static final String[] PAGES = {"claims", "loaders", "safety", "rent"};

	/** A labelled control on one page, shown while its condition holds. */
	private record Cell(AbstractWidget widget, int page, Component label, int x, int y, BooleanSupplier shown) {}

	/**
	 * Filled anew by every init(); refresh and render walk it.
	 */
	private final List<Cell> cells = new ArrayList<>();
	/**
	 * Last saved values from the server, used for box text and as fallbacks for unfinished fields.
	 */
	private AdminSnapshotPayload snapshot;
	/**
	 * True only while an accepted snapshot rebuilds the widgets, so boxes take the server value
	 * instead of the typed text.
	 */
	private boolean reload;
	/**
	 * Page flags; current() gives the safety page priority over rent, and rent over loaders.
	 */
	private boolean loaders;
	private boolean safetyPage;
	private boolean rentPage;
	private ClaimPayment.Mode claimMode;
	private ClaimPayment.Mode loaderMode;
	private boolean claimDoubling;
	private boolean loaderDoubling;
	private boolean adjacent;
	private boolean explosions;
	private boolean operatorBypass;
	private boolean chunkLoading;
	private boolean serverChunkLoading;
	/**
	 * Index 0 is claim rent and index 1 is chunk-loader rent, matching savedRent.
	 */
	private final boolean[] rentEnabled = new boolean[2];
	private final ClaimPayment.Mode[] rentMode = new ClaimPayment.Mode[2];
	/**
	 * Footer message after a save attempt.
	 */
	private Component status = Component.empty();
	private EditBox limitBox;
	private EditBox radiusBox;
	private EditBox costBox;
	private EditBox itemBox;
	private EditBox itemCountBox;
	private EditBox loaderLimitBox;
	private EditBox serverLimitBox;
	private EditBox loaderCostBox;
	private EditBox loaderItemBox;
	private EditBox loaderItemCountBox;
	private EditBox claimDelayBox;
	private EditBox combatDelayBox;
	private EditBox pvpDelayBox;
	private final EditBox[] rentCostBox = new EditBox[2];
	private final EditBox[] rentItemBox = new EditBox[2];
	private final EditBox[] rentIntervalBox = new EditBox[2];
	private final EditBox[] rentGraceBox = new EditBox[2];
	private Button paymentButton;
	private Button claimDoublingButton;
	private Button adjacentButton;
	private Button explosionsButton;
	private Button bypassButton;
	private Button chunkLoadingButton;
	private Button serverLoadingButton;
	private Button loaderPaymentButton;
	private Button loaderDoublingButton;
	private final Button[] rentEnabledButton = new Button[2];
	private final Button[] rentModeButton = new Button[2];
	private Button saveButton;

	ClaimAdminScreen(AdminSnapshotPayload snapshot) {
		super(Component.translatable("better_claim.admin.title"), 800, 560);
		// Sets the drafted toggles only; box text is filled in init().
		load(snapshot);
	}

	private void load(AdminSnapshotPayload value) {
		snapshot = value;
		claimMode = value.claimPayment().mode();
		claimDoubling = value.claimPayment().doubling();
		loaderMode = value.loaderPayment().mode();
		loaderDoubling = value.loaderPayment().doubling();
		adjacent = value.adjacent();
		explosions = value.explosions();
		operatorBypass = value.operatorBypass();
		chunkLoading = value.chunkLoading();
		serverChunkLoading = value.serverChunkLoading();
		for (int index = 0; index < 2; index++) {
			rentEnabled[index] = savedRent(index).enabled();
			rentMode[index] = savedRent(index).settings().mode();
		}
	}

	private ClaimRentConfig savedRent(int index) {
		return index == 0 ? snapshot.rent() : snapshot.loaderRent();
	}

	/** Answer to a save (or a repeated open): accepted values replace the drafts, refused ones keep them. */
	void applySnapshot(AdminSnapshotPayload value) {
		// open() marks a repeated open, which leaves the footer as it was.
		if (!value.open()) status = Component.translatable("better_claim.admin." + (value.accepted() ? "saved" : "rejected"));
		// A refused save only replaces the saved values, so the typed drafts stay and the
		// fallbacks use the new snapshot.
		if (!value.accepted()) {
			snapshot = value;
			return;
		}
		load(value);
		// Without minecraft the screen has not been initialised yet, and its later init() reads
		// the new snapshot anyway.
		if (minecraft != null) {
			reload = true;
			rebuildWidgets();
			reload = false;
		}
	}

	private int columnWidth() {
		// Two equal columns: a canvas 800 wide gives (800 - 88) / 2 = 356.
		return (canvasWidth() - 88) / 2;
	}

	private int current() {
		return safetyPage ? 2 : rentPage ? 3 : loaders ? 1 : 0;
	}

	@Override
	protected void init() {
		// init() runs again on resize and on rebuild, so the old cells are cleared first.
		cells.clear();
		addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.back"), b -> onClose(),
				canvasWidth() - 122, 29, 84, 24));
		addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.policy.admin_title"),
				b -> minecraft.gui.setScreen(new ClaimPolicyScreen(this, null, ClaimPolicyScreen.Tab.RIGHTS)),
				canvasWidth() - 208, 72, 170, 24));
		for (int index = 0; index < PAGES.length; index++) {
			// Copied into a local that the lambda can capture.
			int page = index;
			addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.admin." + PAGES[index]), b -> {
				switch (page) {
					// Pages 0 and 1 share the loaders flag.
					case 0, 1 -> page(page == 1);
					case 2 -> safetyPage();
					default -> rentPage();
				}
			}, 38 + index * 130, 72, 124, 24, () -> current() == page));
		}
		BooleanSupplier always = () -> true;
		ClaimPayment claims = snapshot.claimPayment();
		ClaimPayment loaderPrice = snapshot.loaderPayment();
		// Each box gets its previous field so typed text survives a rebuild.
		limitBox = box(limitBox, snapshot.limit(), 0, 0, 0, "limit", always);
		radiusBox = box(radiusBox, snapshot.radius(), 0, 1, 0, "radius", always);
		paymentButton = toggle(0, 0, 1, "payment", always, () -> claimMode = claimMode.next());
		claimDoublingButton = toggle(0, 1, 1, "doubling", always, () -> claimDoubling = !claimDoubling);
		// The XP and item fields share row 2; their conditions exclude each other, so only one
		// shows.
		costBox = box(costBox, claims.xp(), 0, 0, 2, "xp_cost", () -> claimMode == ClaimPayment.Mode.XP);
		itemBox = box(itemBox, claims.itemId(), 0, 0, 2, "item", () -> claimMode == ClaimPayment.Mode.ITEM);
		itemCountBox = box(itemCountBox, claims.items(), 0, 1, 2, "item_count", () -> claimMode == ClaimPayment.Mode.ITEM);
		adjacentButton = toggle(0, 0, 3, "separate_bases", always, () -> adjacent = !adjacent);
		explosionsButton = toggle(0, 1, 3, "explosions", always, () -> explosions = !explosions);
		bypassButton = toggle(0, 0, 4, "operator_bypass", always, () -> operatorBypass = !operatorBypass);
		chunkLoadingButton = toggle(1, 0, 0, "player_loaders", always, () -> chunkLoading = !chunkLoading);
		loaderLimitBox = box(loaderLimitBox, snapshot.loaderLimit(), 1, 1, 0, "loader_limit", always);
		serverLoadingButton = toggle(1, 0, 1, "server_loaders", always, () -> serverChunkLoading = !serverChunkLoading);
		serverLimitBox = box(serverLimitBox, snapshot.serverLoaderLimit(), 1, 1, 1, "server_loader_limit", always);
		loaderPaymentButton = toggle(1, 0, 2, "payment", always, () -> loaderMode = loaderMode.next());
		loaderDoublingButton = toggle(1, 1, 2, "doubling", always, () -> loaderDoubling = !loaderDoubling);
		// The loader price shares a slot the same way.
		loaderCostBox = box(loaderCostBox, loaderPrice.xp(), 1, 0, 3, "xp_cost", () -> loaderMode == ClaimPayment.Mode.XP);
		loaderItemBox = box(loaderItemBox, loaderPrice.itemId(), 1, 0, 3, "item",
				() -> loaderMode == ClaimPayment.Mode.ITEM);
		loaderItemCountBox = box(loaderItemCountBox, loaderPrice.items(), 1, 1, 3, "item_count",
				() -> loaderMode == ClaimPayment.Mode.ITEM);
		claimDelayBox = box(claimDelayBox, snapshot.safety().claimSeconds(), 2, 0, 0, "claim_delay", always);
		combatDelayBox = box(combatDelayBox, snapshot.safety().combatSeconds(), 2, 0, 1, "combat_delay", always);
		pvpDelayBox = box(pvpDelayBox, snapshot.safety().pvpSeconds(), 2, 0, 2, "pvp_delay", always);
		for (int index = 0; index < 2; index++) {
			// Captured per column for the lambdas.
			int column = index;
			ClaimRentSettings rent = savedRent(index).settings();
			rentEnabledButton[index] = toggle(3, index, 1, "rent_enabled", always,
					() -> rentEnabled[column] = !rentEnabled[column]);
			rentModeButton[index] = toggle(3, index, 2, "payment", always, () -> rentMode[column] = rentMode[column].next());
			// Cost shows for any paid mode, item only for item payment.
			rentCostBox[index] = box(rentCostBox[index], rent.cost(), 3, index, 3, "rent_cost",
					() -> rentMode[column] != ClaimPayment.Mode.FREE);
			rentItemBox[index] = box(rentItemBox[index], rent.item(), 3, index, 4, "item",
					() -> rentMode[column] == ClaimPayment.Mode.ITEM);
			rentIntervalBox[index] = box(rentIntervalBox[index], rent.intervalSeconds(), 3, index, 5, "rent_interval", always);
			rentGraceBox[index] = box(rentGraceBox[index], rent.graceSeconds(), 3, index, 6, "rent_grace", always);
		}
		saveButton = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.admin.save"),
				b -> save(), canvasWidth() - 188, canvasHeight() - 90, 150, 26));
		// Sets visibility and labels once every widget exists; refresh returns early while
		// saveButton is null.
		refresh();
	}

	/**
	 * Places the control and records its label position: column 1, row 2 with 356-wide columns
	 * gives x = 38 + 368 = 406 and y = 116 + 72 = 188.
	 */
	private <T extends AbstractWidget> T cell(T widget, int page, int column, int row, String label, BooleanSupplier shown) {
		cells.add(new Cell(widget, page, Component.translatable("better_claim.admin." + label),
				38 + column * (columnWidth() + 12), 116 + row * 36, shown));
		return addRenderableWidget(widget);
	}

	private EditBox box(EditBox old, int value, int page, int column, int row, String label, BooleanSupplier shown) {
		return box(old, Integer.toString(value), page, column, row, label, shown);
	}

	/** A borderless field drawn inside its frame; the previous field's text survives a resize. */
	private EditBox box(EditBox old, String value, int page, int column, int row, String label, BooleanSupplier shown) {
		// The field sits 172 px right of and 8 px below the cell origin; renderScaled draws its
		// frame 8 px wider on each side and 26 px high.
		EditBox box = new EditBox(font, 38 + column * (columnWidth() + 12) + 172, 124 + row * 36,
				columnWidth() - 180, 12, Component.translatable("better_claim.admin." + label));
		box.setBordered(false);
		box.setTextColor(ClaimUi.TEXT);
		box.setMaxLength(64);
		// Keeps the old text unless this is a first build or an accepted reload.
		box.setValue(old == null || reload ? value : old.getValue());
		// Each edit re-runs refresh so the Save button follows the text.
		box.setResponder(text -> refresh());
		return cell(box, page, column, row, label, shown);
	}

	private Button toggle(int page, int column, int row, String label, BooleanSupplier shown, Runnable action) {
		// Label is left empty; refresh sets the on/off or mode text.
		return cell(ClaimUi.button(Component.empty(), b -> {
			action.run();
			refresh();
		}, 38 + column * (columnWidth() + 12) + 164, 116 + row * 36, columnWidth() - 164, 26),
				page, column, row, label, shown);
	}

	private void page(boolean loaders) {
		this.loaders = loaders;
		safetyPage = rentPage = false;
		refresh();
	}

	private void safetyPage() {
		safetyPage = true;
		rentPage = false;
		refresh();
	}

	private void rentPage() {
		rentPage = true;
		safetyPage = false;
		refresh();
	}

	private static Component onOff(boolean value) {
		return Component.translatable(value ? "better_claim.common.on" : "better_claim.common.off");
	}

	private static Component mode(ClaimPayment.Mode mode) {
		// Locale.ROOT keeps the key's casing independent of the user's locale.
		return Component.translatable("better_claim.admin.mode." + mode.name().toLowerCase(Locale.ROOT));
	}

	private void refresh() {
		if (saveButton == null) return;
		// Visible only on the current page and while the cell's condition holds.
		for (Cell cell : cells) cell.widget().visible = cell.page() == current() && cell.shown().getAsBoolean();
		paymentButton.setMessage(mode(claimMode));
		loaderPaymentButton.setMessage(mode(loaderMode));
		claimDoublingButton.setMessage(onOff(claimDoubling));
		loaderDoublingButton.setMessage(onOff(loaderDoubling));
		// Inverted: the label reads separate bases, which is on when adjacent is off.
		adjacentButton.setMessage(onOff(!adjacent));
		explosionsButton.setMessage(onOff(explosions));
		bypassButton.setMessage(onOff(operatorBypass));
		chunkLoadingButton.setMessage(onOff(chunkLoading));
		serverLoadingButton.setMessage(onOff(serverChunkLoading));
		for (int index = 0; index < 2; index++) {
			rentEnabledButton[index].setMessage(onOff(rentEnabled[index]));
			rentModeButton[index].setMessage(mode(rentMode[index]));
		}
		// Disabled while the draft fails AdminActionPayload.valid().
		saveButton.active = draftSettings().valid();
	}

	private static int number(EditBox box) {
		try {
			return Integer.parseInt(box.getValue().trim());
		} catch (NumberFormatException invalid) {
			// Gives -1 for empty or non-numeric text, which the delay checks in
			// ClaimSafetySettings.valid refuse.
			return -1;
		}
	}

	private static boolean validItem(String id) {
		return !id.isEmpty() && Identifier.tryParse(id) != null;
	}

	/** The price as drafted; fields of the other payment modes fall back to the saved price when unfinished. */
	private static ClaimPayment payment(ClaimPayment.Mode mode, EditBox xp, EditBox item, EditBox count,
			boolean doubling, ClaimPayment saved) {
		int cost = number(xp);
		int items = number(count);
		String id = item.getValue().trim();
		// Hidden fields of the other modes fall back to saved values so leftover text does not
		// block saving, while the active mode's fields are sent as typed; in item mode an XP box
		// reading abc sends saved.xp().
		if (mode != ClaimPayment.Mode.XP && cost < 0) cost = saved.xp();
		if (mode != ClaimPayment.Mode.ITEM && (items < 1 || !validItem(id))) {
			items = saved.items();
			id = saved.itemId();
		}
		return new ClaimPayment(mode, cost, id, items, doubling);
	}

	/** The drafted rent policy, or null when it matches the saved one. */
	private ClaimRentConfig rent(int index) {
		ClaimRentConfig saved = savedRent(index);
		String item = rentItemBox[index].getValue().trim();
		int cost = number(rentCostBox[index]);
		// Item falls back unless the mode is item; cost falls back only in free mode, where its
		// box is hidden.
		if (rentMode[index] != ClaimPayment.Mode.ITEM && !validItem(item)) item = saved.settings().item();
		if (rentMode[index] == ClaimPayment.Mode.FREE && cost < 0) cost = saved.settings().cost();
		ClaimRentConfig draft = new ClaimRentConfig(rentEnabled[index], new ClaimRentSettings(rentMode[index], item,
				cost, number(rentIntervalBox[index]), number(rentGraceBox[index])), saved.recoverySeconds());
		return draft.equals(saved) ? null : draft;
	}

	/**
	 * Also used by refresh to enable Save; the argument order follows the AdminActionPayload
	 * constructor.
	 */
	AdminActionPayload draftSettings() {
		return new AdminActionPayload(number(limitBox),
				payment(claimMode, costBox, itemBox, itemCountBox, claimDoubling, snapshot.claimPayment()),
				number(radiusBox), adjacent, explosions, operatorBypass, chunkLoading, number(loaderLimitBox),
				payment(loaderMode, loaderCostBox, loaderItemBox, loaderItemCountBox, loaderDoubling,
						snapshot.loaderPayment()),
				number(serverLimitBox), serverChunkLoading,
				new ClaimSafetySettings(number(claimDelayBox), number(combatDelayBox), number(pvpDelayBox)),
				rent(0), rent(1));
	}

	private void save() {
		AdminActionPayload draft = draftSettings();
		// Repeats refresh's check, but sets the footer instead of sending.
		if (!draft.valid()) {
			status = Component.translatable("better_claim.admin.invalid");
			return;
		}
		// The footer shows saving until applySnapshot sets saved or rejected.
		status = Component.translatable("better_claim.map.saving");
		TelreRenClient.send(draft);
	}

	@Override
	protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		// Refreshed each frame so visibility and labels follow the drafts.
		refresh();
		g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
		ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
		ClaimUi.header(g, font, title, Component.translatable("better_claim.admin.subtitle"), 27, 34,
				canvasWidth() - 138);
		ClaimUi.card(g, 26, 104, canvasWidth() - 52, canvasHeight() - 156);
		// The rent page uses row 0 for its column headings; its cells start at row 1.
		if (rentPage) {
			for (int index = 0; index < 2; index++)
				g.text(font, Component.translatable("better_claim.admin.rent_" + PAGES[index]),
						38 + index * (columnWidth() + 12), 124, ClaimUi.GOLD, true);
		}
		for (Cell cell : cells) {
			if (!cell.widget().visible) continue;
			// Labels are cut at 156 px so they end before the control at 164 px.
			g.text(font, Component.literal(font.plainSubstrByWidth(cell.label().getString(), 156)), cell.x(),
					cell.y() + 9, ClaimUi.MUTED, true);
			if (cell.widget() instanceof EditBox box) {
				// Frame for the borderless field: an 8 px margin on each side and the full row
				// height.
				int left = box.getX() - 8;
				g.fill(left, cell.y(), left + box.getWidth() + 16, cell.y() + 26, 0xFF101C28);
				ClaimUi.border(g, left, cell.y(), box.getWidth() + 16, 26, box.isFocused() ? ClaimUi.GOLD : 0xFF556374);
			}
		}
		// An invalid draft overrides the status message in the footer.
		Component footer = !saveButton.active ? Component.translatable("better_claim.admin.invalid") : status;
		ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
		g.text(font, Component.literal(font.plainSubstrByWidth(footer.getString(), canvasWidth() - 54)), 27,
				ClaimUi.footerContentY(canvasHeight(), font.lineHeight), saveButton.active ? ClaimUi.GOLD : 0xFFFF8888,
				true);
		// Widgets draw last, over the frames.
		renderChildren(g, mouseX, mouseY, partial);
	}
}
