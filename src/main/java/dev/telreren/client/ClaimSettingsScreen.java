/*
 * Shows one claimed area's name and place and offers renaming, the entry-title editor, rent,
 * player sharing and links to the policy tabs. init requests the area's state from the server;
 * poll, run each tick, picks up the matching reply from the client cache. It also times a pending
 * request out after 200 ticks and quietly re-requests after 200 idle ticks. Writes go through the
 * ready gate, so they wait for each other but may replace a silent background refresh.
 * updateButtons runs each frame and enables controls from the cached editable state.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimRole;
import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimSharingPayload;
import dev.telreren.network.ClaimSnapshotPayload;
import dev.telreren.network.ClaimWelcomeActionPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Overview of one area: its name and the links to entry titles, sharing, policy and rent. */
public final class ClaimSettingsScreen extends ScaledClaimScreen {
	/**
	 * Array order sets the links' places in a two-column grid.
	 */
	private static final ClaimPolicyScreen.Tab[] LINKS = {
			ClaimPolicyScreen.Tab.RIGHTS, ClaimPolicyScreen.Tab.RULES,
			ClaimPolicyScreen.Tab.GROUPS, ClaimPolicyScreen.Tab.PEOPLE
	};

	private final Screen parent;
	/**
	 * Replaced by each accepted reply; claim becomes null when a reply holds no area, which turns
	 * editing off.
	 */
	private ClaimAreaSnapshotPayload.Area area;
	private ClaimSnapshotPayload.ShownClaim claim;
	private boolean editable;
	private int requestId;
	private int lookupId;
	private int ticks;
	private boolean waiting;
	/**
	 * True while the pending request is a silent periodic refresh.
	 */
	private boolean background;
	private Component status = Component.empty();
	private EditBox nameBox;
	private EditBox memberBox;
	private Button renameButton;
	private Button welcomeButton;
	private Button shareButton;
	private Button rentButton;
	private final Button[] policyButtons = new Button[LINKS.length];

	public ClaimSettingsScreen(Screen parent, ClaimAreaSnapshotPayload.Area area) {
		super(Component.translatable("better_claim.settings.title"), 800, 560);
		this.parent = parent;
		this.area = area;
		claim = area.claim();
		editable = area.editable();
	}

	private int cardWidth() {
		return (canvasWidth() - 64) / 2;
	}

	@Override
	protected void init() {
		int inner = cardWidth() - 24;
		int right = 50 + cardWidth();
		// A rebuild after a resize keeps the typed text; the first build starts with the area's
		// current name.
		String name = nameBox == null ? claim == null ? "" : claim.name() : nameBox.getValue();
		String member = memberBox == null ? "" : memberBox.getValue();
		addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.back"), b -> onClose(),
				canvasWidth() - 122, 29, 84, 24));
		nameBox = addRenderableWidget(field(38, inner - 100, name, "better_claim.settings.name"));
		// Sends the trimmed name; send still drops it while another write is pending or editing is
		// off.
		renameButton = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.rename"),
				b -> send(ClaimAreaActionPayload.Action.RENAME, nameBox.getValue().trim()), 38 + inner - 92, 132, 92, 26));
		welcomeButton = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.welcome"), b -> {
			if (editable()) minecraft.gui.setScreen(new ClaimWelcomeScreen(this));
		}, 38, 172, inner, 26));
		rentButton = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.rent"),
				b -> minecraft.gui.setScreen(new ClaimRentScreen(this)), 38, 206, inner, 26));
		memberBox = addRenderableWidget(field(right, inner - 100, member, "better_claim.settings.player"));
		shareButton = addRenderableWidget(ClaimUi.button(Component.translatable("better_claim.settings.share"),
				b -> share(), right + inner - 92, 132, 92, 26));
		// Links fill two columns 8 units apart: index % 2 gives the column and index / 2 the row,
		// so index 3 sits in the right column at y 196 + 34 = 230.
		int linkWidth = (inner - 8) / 2;
		for (int index = 0; index < LINKS.length; index++) {
			ClaimPolicyScreen.Tab tab = LINKS[index];
			policyButtons[index] = addRenderableWidget(ClaimUi.button(
					Component.translatable("better_claim.policy." + tab.name().toLowerCase(Locale.ROOT)),
					b -> openPolicy(tab), right + index % 2 * (linkWidth + 8), 196 + index / 2 * 34, linkWidth, 26));
		}
		// A rebuild while a request is pending sends nothing, so the pending reply's id still
		// matches.
		if (!waiting) request(ClaimAreaActionPayload.Action.GET, "", false);
		updateButtons();
	}

	private EditBox field(int x, int width, String value, String key) {
		EditBox field = new EditBox(font, x + 8, 140, width - 16, 12, Component.translatable(key));
		field.setBordered(false);
		field.setTextColor(ClaimUi.TEXT);
		field.setTextColorUneditable(ClaimUi.MUTED);
		field.setMaxLength(32);
		field.setValue(value);
		field.setHint(Component.translatable(key));
		return field;
	}

	/** Managers may edit rights and rules; groups and people belong to the owner. */
	private boolean linkAllowed(ClaimPolicyScreen.Tab tab) {
		return editable() && (area.owner() || tab == ClaimPolicyScreen.Tab.RIGHTS || tab == ClaimPolicyScreen.Tab.RULES);
	}

	private void openPolicy(ClaimPolicyScreen.Tab tab) {
		if (linkAllowed(tab)) minecraft.gui.setScreen(new ClaimPolicyScreen(this, area, tab));
	}

	// A typed name is looked up first so the sharing screen opens with that player selected (see sharing()).
	private void share() {
		String name = memberBox.getValue().trim();
		if (!editable()) return;
		if (name.isEmpty() || minecraft.getConnection() == null) {
			minecraft.gui.setScreen(new ClaimSharingScreen(this, area, null, null));
			return;
		}
		lookupId = ClaimClientState.nextRequestId();
		ClaimPlayerList.send(new ClaimSharingPayload(lookupId, ClaimSharingPayload.Action.ROSTER, area.dimension(),
				area.claim().x(), area.claim().z(), area.id(), List.of(), name, 0, ClaimRole.VISITOR, List.of(),
				ClaimRole.VISITOR, List.of(), null));
	}

	void sharing(ClaimSharingPayload.Snapshot snapshot) {
		// Only the reply to the pending lookup is used, matched against the current box text
		// case-insensitively; no match opens with nobody selected.
		if (lookupId == 0 || snapshot.requestId() != lookupId) return;
		lookupId = 0;
		minecraft.gui.setScreen(new ClaimSharingScreen(this, area, snapshot.players().stream()
				.filter(player -> player.name().equalsIgnoreCase(playerFilter().trim())).findFirst().orElse(null),
				snapshot));
	}

	String playerFilter() {
		return memberBox == null ? "" : memberBox.getValue();
	}

	/** Starts a request; a background refresh keeps the screen as it is and yields to any write. */
	private void begin(boolean refresh, String message) {
		requestId = ClaimClientState.nextRequestId();
		waiting = true;
		background = refresh;
		ticks = 0;
		if (!refresh) status = Component.translatable(message);
	}

	/**
	 * Loads show the loading message, other actions the saving message, unless the request is a
	 * background refresh.
	 */
	private void request(ClaimAreaActionPayload.Action action, String value, boolean refresh) {
		begin(refresh, action == ClaimAreaActionPayload.Action.GET
				? "better_claim.areas.loading" : "better_claim.map.saving");
		TelreRenClient.send(new ClaimAreaActionPayload(requestId, action, area.dimension(), area.claim().x(),
				area.claim().z(), area.id(), 0, value));
	}

	/** Writes wait for each other, but replace a pending background refresh. */
	private boolean ready(boolean write) {
		return (!waiting || background) && (!write || editable());
	}

	void send(ClaimAreaActionPayload.Action action, String value) {
		if (ready(action != ClaimAreaActionPayload.Action.GET)) request(action, value, false);
	}

	void sendWelcome(boolean subtitle, String text, ClaimTextStyle style) {
		// Uses the same request id sequence, so poll treats it as the pending request like any
		// area action.
		if (!ready(true)) return;
		begin(false, "better_claim.map.saving");
		TelreRenClient.send(new ClaimWelcomeActionPayload(requestId, area.dimension(), area.claim().x(),
				area.claim().z(), area.id(), subtitle, text, style));
	}

	void poll() {
		ClaimAreaSnapshotPayload reply = ClaimClientState.areas();
		// A matching reply takes its first area; an empty reply keeps the old area but clears
		// claim and edit rights.
		if (waiting && reply != null && reply.requestId() == requestId) {
			waiting = false;
			background = false;
			ticks = 0;
			ClaimAreaSnapshotPayload.Area current = reply.areas().isEmpty() ? null : reply.areas().getFirst();
			if (current != null) area = current;
			claim = current == null ? null : current.claim();
			editable = current != null && current.editable();
			status = reply.status().equals("ok") ? Component.empty()
					: Component.translatable("better_claim.message." + reply.status());
		} else if (waiting && ++ticks >= 200) {
			waiting = false;
			if (!background) status = Component.translatable("better_claim.message.timeout");
			background = false;
			ticks = 0;
		} else if (!waiting && ++ticks >= 200) {
			request(ClaimAreaActionPayload.Action.GET, "", true);
		}
	}

	ClaimSnapshotPayload.ShownClaim claim() {
		return claim;
	}

	boolean editable() {
		// False whenever the last reply had no area, whatever the flag says.
		return editable && claim != null;
	}

	private String dimension() {
		// The three vanilla dimension ids get translated names; any other id is shown as it is.
		return switch (area.dimension()) {
			case "minecraft:overworld" -> Component.translatable("better_claim.dimension.overworld").getString();
			case "minecraft:the_nether" -> Component.translatable("better_claim.dimension.nether").getString();
			case "minecraft:the_end" -> Component.translatable("better_claim.dimension.end").getString();
			default -> area.dimension();
		};
	}

	/** The area's own name and place, never the owner. */
	Component areaLabel() {
		return Component.literal((area.claim().name().isBlank()
				? Component.translatable("better_claim.map.unnamed").getString() : area.claim().name())
				+ " · " + dimension());
	}

	Component status() {
		return status;
	}

	ClaimWelcomeStyle welcomeStyle() {
		return area.welcomeStyle();
	}

	@Override
	public void tick() {
		poll();
	}

	private void updateButtons() {
		boolean open = editable();
		boolean idle = !waiting || background;
		nameBox.active = memberBox.active = welcomeButton.active = shareButton.active = open;
		// claim is read only when open is true, which means claim is set; the name must be
		// non-blank and differ from the current one after trimming.
		renameButton.active = open && idle && !nameBox.getValue().isBlank()
				&& !nameBox.getValue().trim().equals(claim.name());
		// Rent is offered only when the client state reports it available.
		rentButton.visible = ClaimClientState.rentAvailable();
		for (int index = 0; index < LINKS.length; index++) policyButtons[index].active = linkAllowed(LINKS[index]);
	}

	@Override
	protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		updateButtons();
		int card = cardWidth();
		int right = 50 + card;
		g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
		ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
		ClaimUi.header(g, font, title,
				Component.literal(font.plainSubstrByWidth(areaLabel().getString(), canvasWidth() - 164)),
				27, 34, canvasWidth() - 138);
		section(g, 26, card, "better_claim.settings.area");
		section(g, 38 + card, card, "better_claim.settings.sharing");
		g.text(font, Component.translatable("better_claim.settings.name"), 38, 118, ClaimUi.MUTED, true);
		g.text(font, Component.translatable("better_claim.settings.player"), right, 118, ClaimUi.MUTED, true);
		g.text(font, Component.translatable("better_claim.settings.policy"), right, 180, ClaimUi.MUTED, true);
		for (EditBox field : new EditBox[]{nameBox, memberBox}) {
			g.fill(field.getX() - 8, 132, field.getX() + field.getWidth() + 8, 158, 0xFF101C28);
			ClaimUi.border(g, field.getX() - 8, 132, field.getWidth() + 16, 26,
					!field.active ? 0xFF39424D : field.isFocused() ? ClaimUi.GOLD : 0xFF556374);
		}
		if (claim != null) {
			wrapped(g, Component.translatable("better_claim.areas.row", claim.isServerClaim()
					? Component.translatable("better_claim.map.server_chunk").getString() : claim.ownerName(),
					area.chunks(), dimension(), claim.x(), claim.z()), 38, 250, card - 24, ClaimUi.MUTED);
		}
		wrapped(g, Component.translatable(area.owner() ? "better_claim.settings.sharing_hint"
				: "better_claim.settings.manager_hint"), right, 270, card - 24, ClaimUi.MUTED);
		ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
		g.text(font, Component.literal(font.plainSubstrByWidth(status.getString(), canvasWidth() - 54)), 27,
				ClaimUi.footerContentY(canvasHeight(), font.lineHeight), ClaimUi.GOLD, true);
		renderChildren(g, mouseX, mouseY, partial);
	}

	private void section(GuiGraphicsExtractor g, int left, int width, String key) {
		ClaimUi.card(g, left, 74, width, canvasHeight() - 126);
		ClaimUi.chunkIcon(g, left + 12, 87, ClaimUi.GOLD);
		g.text(font, Component.translatable(key), left + 28, 87, ClaimUi.GOLD, true);
		ClaimUi.rule(g, left + 12, 104, width - 24);
	}

	private void wrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
		for (FormattedCharSequence line : font.split(text, width)) {
			// Text stops 60 units above the bottom edge, clear of the footer.
			if (y + font.lineHeight > canvasHeight() - 60) break;
			g.text(font, line, x, y, color, true);
			y += font.lineHeight + 3;
		}
	}

	@Override
	public void onClose() {
		minecraft.gui.setScreen(parent);
	}
}
