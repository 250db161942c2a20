/*
 * Shows a paged, searchable list of claim areas fetched from the server, in either the player
 * scope or the server-claims scope chosen at construction. init builds the search box, six row
 * buttons and paging arrows, then sends a list request. request stamps each list request with a
 * fresh id and marks the screen as waiting. Each tick polls the latest snapshot from
 * ClaimClientState, accepts only a reply carrying the current id, times out after 200 ticks and
 * counts down a search debounce. updateButtons copies the accepted areas into the rows and
 * disables the controls while a request or debounce is pending; clicking a row opens that area's
 * settings screen.
 */
package dev.telreren.client;

import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimAreaSnapshotPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class ClaimAreasScreen extends ScaledClaimScreen {
	/**
	 * Rows per page; it sizes the row and detail arrays and is the divisor in the page-count and
	 * next-page arithmetic.
	 */
	private static final int PAGE = 6;

	private final ClaimMapScreen parent;
	private final boolean serverClaims;
	private EditBox search;
	private final Button[] rows = new Button[PAGE];
	private Button previous;
	private Button next;
	/**
	 * Second text line for each row, drawn by the row's own renderer; an entry stays null until
	 * updateButtons first fills it.
	 */
	private final String[] rowDetails = new String[PAGE];
	private List<ClaimAreaSnapshotPayload.Area> areas = List.of();
	private int page;
	private int total;
	/**
	 * Id of the most recent request; a snapshot carrying any other id is ignored in tick.
	 */
	private int requestId;
	private int ticksWaiting;
	/**
	 * -1 means no search is pending; otherwise it is the number of ticks left before typing
	 * triggers a request.
	 */
	private int searchDelay = -1;
	private boolean waiting;
	private Component status = Component.empty();

	public ClaimAreasScreen(ClaimMapScreen parent) {
		this(parent, false);
	}

	public ClaimAreasScreen(ClaimMapScreen parent, boolean serverClaims) {
		super(Component.translatable("better_claim.areas.title"), 800, 560);
		this.parent = parent;
		this.serverClaims = serverClaims;
	}

	private String scopeKey(String key) {
		// For example, key "search" becomes "better_claim.areas.search_server" when serverClaims
		// is true and "better_claim.areas.search" otherwise.
		return "better_claim.areas." + key + (serverClaims ? "_server" : "");
	}

	private int panelWidth() {
		return canvasWidth() - 52;
	}

	private int panelHeight() {
		return canvasHeight() - 126;
	}

	@Override
	protected void init() {
		// init runs again when the screen is rebuilt, so the typed query is carried over from the
		// old edit box before a new one replaces it.
		String query = search == null ? "" : search.getValue();
		addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.settings.back"), button -> onClose(),
				canvasWidth() - 122, 29, 84, 24, () -> false));
		search = addRenderableWidget(new EditBox(font, 68, 121, panelWidth() - 64, 12,
				Component.translatable(scopeKey("search"))));
		search.setBordered(false);
		search.setTextColor(ClaimUi.TEXT);
		search.setMaxLength(64);
		search.setValue(query);
		search.setHint(Component.translatable(scopeKey("search")).withStyle(ChatFormatting.GRAY));
		// Typing does not request at once: it returns to the first page and starts a 6-tick
		// debounce, and each keystroke restarts it.
		search.setResponder(value -> {
			page = 0;
			searchDelay = 6;
		});
		// If canvasHeight() is 560, panelHeight() is 434, (434 - 132) / 6 - 5 gives 45, inside the
		// 34..52 clamp.
		int rowHeight = Math.clamp((panelHeight() - 132) / PAGE - 5, 34, 52);
		for (int index = 0; index < PAGE; index++) {
			int row = index;
			rows[index] = addRenderableWidget(new ClaimUi.ThemedButton(38, 152 + index * (rowHeight + 5),
					panelWidth() - 24, rowHeight, Component.empty(), button -> openArea(row)) {
				@Override
				protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
					ClaimUi.card(g, getX(), getY(), getWidth(), getHeight());
					if (active && isHoveredOrFocused()) {
						g.fillGradient(getX() + 2, getY() + 2, getX() + getWidth() - 2, getY() + getHeight() - 2,
								0xFF2C3C4E, 0xFF202E3D);
						ClaimUi.border(g, getX(), getY(), getWidth(), getHeight(), 0xFFCBD3DA);
					}
					int textY = getY() + (getHeight() - 25) / 2;
					ClaimUi.chunkIcon(g, getX() + 12, textY + 1, active ? ClaimUi.GOLD : 0xFF68798B);
					g.text(font, font.plainSubstrByWidth(getMessage().getString(), getWidth() - 60),
							getX() + 30, textY, active ? ClaimUi.TEXT : ClaimUi.MUTED, true);
					g.text(font, font.plainSubstrByWidth(rowDetails[row] == null ? "" : rowDetails[row],
							getWidth() - 60), getX() + 30, textY + 15, ClaimUi.MUTED, true);
					g.text(font, Component.literal("›"), getX() + getWidth() - 18,
							getY() + (getHeight() - 8) / 2, active ? ClaimUi.GOLD : ClaimUi.MUTED, true);
				}
			});
			// Rows start hidden; updateButtons shows only as many as there are areas.
			rows[index].visible = false;
		}
		previous = addRenderableWidget(ClaimUi.mapButton(Component.literal("‹"), button -> {
			page--;
			request();
		}, 38, canvasHeight() - 87, 36, 23, () -> false));
		next = addRenderableWidget(ClaimUi.mapButton(Component.literal("›"), button -> {
			page++;
			request();
		}, canvasWidth() - 74, canvasHeight() - 87, 36, 23, () -> false));
		previous.setTooltip(Tooltip.create(Component.translatable("better_claim.areas.previous")));
		next.setTooltip(Tooltip.create(Component.translatable("better_claim.areas.next")));
		// Must come last because request reads the search box and updateButtons touches the paging
		// buttons created above.
		request();
	}

	@Override
	protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
		// Clicks anywhere on the search bar frame focus the borderless edit box.
		if (event.button() == 1 && event.x() >= 38 && event.x() < canvasWidth() - 38
				&& event.y() >= 114 && event.y() < 140) {
			setFocused(search);
			// The event is moved into the edit box: x is clamped to its width and y placed 5
			// pixels below its top, so a press on the frame padding still counts as a hit.
			return search.mouseClicked(new MouseButtonEvent(
					Math.clamp(event.x(), search.getX(), search.getX() + search.getWidth() - 1),
					search.getY() + 5, event.buttonInfo()), doubleClick);
		}
		return super.mouseClickedScaled(event, doubleClick);
	}

	private void request() {
		waiting = true;
		ticksWaiting = 0;
		// Cancelling the pending debounce keeps tick from sending a second, duplicate request.
		searchDelay = -1;
		requestId = ClaimClientState.nextRequestId();
		status = Component.translatable("better_claim.areas.loading");
		TelreRenClient.send(new ClaimAreaActionPayload(requestId,
				serverClaims ? ClaimAreaActionPayload.Action.LIST_SERVER : ClaimAreaActionPayload.Action.LIST,
				"", 0, 0, "", page, search.getValue()));
		updateButtons();
	}

	private void openArea(int index) {
		// Rows are disabled while waiting or debouncing, but this guard also keeps a stale list
		// from opening the wrong area.
		if (!waiting && searchDelay < 0 && index < areas.size())
			minecraft.gui.setScreen(new ClaimSettingsScreen(this, areas.get(index)));
	}

	@Override
	public void tick() {
		// Debounce trace: from 6 the counter falls to 0 over six ticks, and on the seventh it
		// drops to -1 and sends the request.
		if (searchDelay >= 0 && --searchDelay < 0) request();
		ClaimAreaSnapshotPayload reply = ClaimClientState.areas();
		// Only the reply to the latest request is taken, so a slow answer to an earlier page or
		// query cannot overwrite newer results.
		if (waiting && reply != null && reply.requestId() == requestId) {
			waiting = false;
			page = reply.page();
			total = reply.total();
			areas = reply.areas();
			// An "ok" status shows the empty or count message; any other status is appended to
			// "better_claim.message." as the message key.
			status = reply.status().equals("ok")
					? Component.translatable(scopeKey(areas.isEmpty() ? "empty" : "count"), total)
					: Component.translatable("better_claim.message." + reply.status());
		}
		// After 200 ticks without a matching reply, the list is cleared and reset to page 0 with a
		// timeout message.
		if (waiting && ++ticksWaiting >= 200) {
			waiting = false;
			areas = List.of();
			total = 0;
			page = 0;
			status = Component.translatable("better_claim.message.timeout");
		}
		updateButtons();
	}

	private void updateButtons() {
		for (int index = 0; index < PAGE; index++) {
			rows[index].visible = index < areas.size();
			rows[index].active = !waiting && searchDelay < 0;
			if (index < areas.size()) {
				ClaimAreaSnapshotPayload.Area area = areas.get(index);
				ClaimSnapshotPayload.ShownClaim claim = area.claim();
				Component name = claim.name().isBlank()
						? Component.translatable("better_claim.map.unnamed") : Component.literal(claim.name());
				String owner = claim.isServerClaim()
						? Component.translatable("better_claim.map.server_chunk").getString()
						: claim.ownerName();
				String dimension = switch (area.dimension()) {
					case "minecraft:overworld" -> Component.translatable("better_claim.dimension.overworld").getString();
					case "minecraft:the_nether" -> Component.translatable("better_claim.dimension.nether").getString();
					case "minecraft:the_end" -> Component.translatable("better_claim.dimension.end").getString();
					default -> area.dimension();
				};
				String detail = Component.translatable("better_claim.areas.row", owner, area.chunks(),
						dimension, claim.x(), claim.z()).getString();
				// The tooltip is rebuilt only when the row's name or detail has changed, not on
				// every tick.
				if (!rows[index].getMessage().equals(name) || !detail.equals(rowDetails[index]))
					rows[index].setTooltip(Tooltip.create(Component.empty().append(name.copy().withColor(0xFFC95B))
							.append("\n").append(Component.literal(detail).withColor(0x9FAFC3))));
				rows[index].setMessage(name);
				rowDetails[index] = detail;
			}
		}
		previous.active = !waiting && searchDelay < 0 && page > 0;
		// With total 13, page 1 allows next because 12 < 13, while page 2 does not because 18 >=
		// 13; the long cast keeps the product from overflowing.
		next.active = !waiting && searchDelay < 0 && (long) (page + 1) * PAGE < total;
	}

	@Override
	protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		g.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
		ClaimUi.mapFrame(g, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
		ClaimUi.header(g, font, title, Component.translatable(scopeKey("subtitle")), 27, 34, canvasWidth() - 138);
		ClaimUi.card(g, 26, 74, panelWidth(), panelHeight());
		ClaimUi.chunkIcon(g, 38, 87, ClaimUi.GOLD);
		g.text(font, Component.translatable(scopeKey("list_title")), 54, 87, ClaimUi.GOLD, true);
		Component count = Component.translatable(scopeKey("count"), total);
		g.text(font, count, canvasWidth() - 38 - font.width(count), 87, ClaimUi.MUTED, true);
		ClaimUi.rule(g, 38, 104, panelWidth() - 24);
		g.fill(38, 114, canvasWidth() - 38, 140, 0xFF101C28);
		ClaimUi.border(g, 38, 114, panelWidth() - 24, 26, search.isFocused() ? ClaimUi.GOLD : 0xFF536170);
		ClaimUi.border(g, 48, 121, 7, 7, ClaimUi.MUTED);
		g.fill(54, 127, 56, 129, ClaimUi.MUTED);
		g.fill(56, 129, 58, 131, ClaimUi.MUTED);
		// With no areas, a drawn placeholder graphic and the status text take the place of the
		// rows.
		if (areas.isEmpty()) {
			int centerY = 152 + (canvasHeight() - 254) / 2;
			int centerX = canvasWidth() / 2;
			ClaimUi.border(g, centerX - 18, centerY - 48, 36, 36, 0xFF536170);
			g.fill(centerX - 16, centerY - 46, centerX - 1, centerY - 31, 0x80536A83);
			g.fill(centerX, centerY - 47, centerX + 1, centerY - 13, 0xFF536170);
			g.fill(centerX - 17, centerY - 30, centerX + 17, centerY - 29, 0xFF536170);
			g.centeredText(font, status, centerX, centerY + 2, ClaimUi.TEXT);
			if (!waiting) {
				// A blank query shows the scope's empty-list help; otherwise search help is shown,
				// wrapped to at most 440 pixels.
				MutableComponent help = Component.translatable(search.getValue().isBlank()
						? scopeKey("empty_help") : "better_claim.areas.search_help");
				List<FormattedCharSequence> lines = font.split(help, Math.min(440, panelWidth() - 40));
				for (int index = 0; index < lines.size(); index++)
					g.text(font, lines.get(index),
							centerX - font.width(lines.get(index)) / 2, centerY + 23 + index * 12, ClaimUi.MUTED, true);
			}
		} else if (waiting || searchDelay >= 0) {
			g.centeredText(font, Component.translatable("better_claim.areas.loading"),
					canvasWidth() / 2, canvasHeight() - 112, ClaimUi.MUTED);
		}
		ClaimUi.rule(g, 38, canvasHeight() - 98, panelWidth() - 24);
		// The page count rounds up: total 13 gives (13 + 5) / 6 = 3 pages, and total 0 still shows
		// 1 page.
		g.centeredText(font, Component.translatable("better_claim.areas.page", page + 1,
				Math.max(1, (total + PAGE - 1) / PAGE)), canvasWidth() / 2, canvasHeight() - 80, ClaimUi.TEXT);
		ClaimUi.rule(g, 26, canvasHeight() - 38, canvasWidth() - 52);
		g.text(font, Component.translatable("better_claim.areas.help"), 27,
				ClaimUi.footerContentY(canvasHeight(), font.lineHeight), ClaimUi.MUTED, true);
		renderChildren(g, mouseX, mouseY, partial);
	}

	@Override
	public void onClose() {
		// Closing returns to the map screen that opened this list, not to the game.
		minecraft.gui.setScreen(parent);
	}
}
