/*
 * Shows a pannable, zoomable grid of chunks with claims, loaders and reservations drawn from
 * ClaimClientState, and lets the player select chunks and confirm claim, unclaim, load or unload
 * batches. A left-button press, drag and release on the map drive ClaimSelection, and the middle
 * or right button pans. Each tick compares the selection with the chunks last sent for preview and
 * asks the server for a new quote when they differ. Confirm is enabled only while the answered
 * preview carries the current nonce and status "ok". Submissions, previews and snapshot refreshes
 * each go out as ClaimActionPayload, and replies are matched by request id in tick().
 */
package dev.telreren.client;

import dev.telreren.network.ClaimActionPayload;
import dev.telreren.network.ClaimPreviewPayload;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.network.ClaimResultPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

/** Chunk map: select chunks by click or drag, preview and confirm claims and loaders, pan and zoom. */
public final class ClaimMapScreen extends ScaledClaimScreen {
	/**
	 * Button codes compared with event.button(); panButton uses 0 to mean no pan is active.
	 */
	private static final int PRIMARY = 1;
	private static final int MIDDLE = 2;
	private static final int RIGHT = 3;
	/**
	 * Cell sizes in pixels, in ascending order; zoom() steps through them and the starting cell of
	 * 18 is one of them.
	 */
	private static final int[] ZOOM = {8, 12, 18, 24, 30, 36, 48};
	private static final int SIDE_X = 34;
	private static final int SIDE_W = 124;
	/**
	 * Result statuses after which the batch is finished and the selection is cleared; any other
	 * status keeps the selection and forces a fresh preview.
	 */
	private static final Set<String> DONE = Set.of("claimed", "reserved", "removed", "loading_started",
			"loading_stopped");

	private final ClaimSelection selection = new ClaimSelection();
	/**
	 * Selection state saved at a left press so cancelGesture() can roll back an unfinished drag.
	 */
	private ClaimSelection.State beforePress;
	/**
	 * Chunks the most recent preview request was sent for; tick() re-previews whenever the
	 * selection differs from this set.
	 */
	private Set<ClaimActionPayload.Chunk> previewChunks = Set.of();
	private int cell = 18;
	private int centerX;
	private int centerZ;
	/**
	 * Sub-cell pixel offset of the grid; pan() keeps it within about half a cell by moving the
	 * centre chunk instead.
	 */
	private double panX;
	private double panZ;
	private int mapX;
	private int mapY;
	private int mapW;
	private int mapH;
	/**
	 * Chunk shown in the info bar while the mouse is outside the map.
	 */
	private int selectedX;
	private int selectedZ;
	private boolean leftMapDown;
	private int panButton;
	private boolean serverClaims;
	private boolean loaderTab;
	private boolean submitting;
	private boolean requested;
	/**
	 * Request ids of the pending submit and preview; replies that carry other ids are ignored.
	 */
	private int submitNonce;
	private int previewNonce;
	private int submitTicks;
	private int refreshTicks;
	/**
	 * Centre of the last snapshot request, used by tick() to refetch after the view moves far
	 * enough.
	 */
	private int requestedX;
	private int requestedZ;
	private Component status = Component.empty();
	private Button rentButton;
	private Button claimsTabButton;
	private Button loadersTabButton;
	private Button claimButton;
	private Button unclaimButton;
	private Button confirmButton;
	private Button discardButton;
	private Button centerButton;
	private Button zoomInButton;
	private Button zoomOutButton;
	private Button ownerButton;

	public ClaimMapScreen() {
		super(tr("title"), 800, 560);
		recenter();
	}

	private static MutableComponent tr(String key, Object... args) {
		return Component.translatable("better_claim.map." + key, args);
	}

	@Override
	protected void init() {
		// init() also runs on resize, so any half-made drag is rolled back before the widgets are
		// rebuilt.
		cancelGesture();
		int w = canvasWidth();
		int h = canvasHeight();
		mapX = 174;
		mapY = 74;
		mapW = w - 200;
		mapH = h - 126;
		addRenderableWidget(ClaimUi.button(tr("areas"),
				b -> minecraft.gui.setScreen(new ClaimAreasScreen(this, serverClaims)), w - 122, 29, 84, 24));
		rentButton = addRenderableWidget(ClaimUi.button(tr("rent"),
				b -> minecraft.gui.setScreen(new ClaimRentScreen(this)), w - 214, 29, 84, 24));
		claimsTabButton = addRenderableWidget(ClaimUi.mapButton(tr("claims_tab"), b -> tab(false),
				SIDE_X, 84, 60, 22, () -> !loaderTab));
		loadersTabButton = addRenderableWidget(ClaimUi.mapButton(tr("loaders_tab"), b -> tab(true),
				SIDE_X + 64, 84, 60, 22, () -> loaderTab));
		claimButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(), b -> mode(false),
				SIDE_X, 114, SIDE_W, 22, () -> !removal()));
		unclaimButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(), b -> mode(true),
				SIDE_X, 140, SIDE_W, 22, this::removal));
		confirmButton = addRenderableWidget(ClaimUi.button(tr("confirm"), b -> confirm(),
				SIDE_X, h - 198, SIDE_W, 22));
		discardButton = addRenderableWidget(ClaimUi.button(Component.empty(), b -> discard(),
				SIDE_X, h - 172, SIDE_W, 22));
		centerButton = addRenderableWidget(ClaimUi.button(tr("center"), b -> {
			recenter();
			requestSnapshot();
		}, SIDE_X, h - 138, SIDE_W, 22));
		zoomInButton = addRenderableWidget(ClaimUi.button(Component.literal("+"), b -> zoom(1),
				SIDE_X, h - 112, 60, 22));
		zoomOutButton = addRenderableWidget(ClaimUi.button(Component.literal("−"), b -> zoom(-1),
				SIDE_X + 64, h - 112, 60, 22));
		ownerButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(), b -> toggleOwner(),
				SIDE_X, h - 82, SIDE_W, 22, () -> serverClaims));
		ownerButton.setTooltip(Tooltip.create(tr("owner_hint")));
		zoomInButton.setTooltip(Tooltip.create(tr("zoom_in")));
		zoomOutButton.setTooltip(Tooltip.create(tr("zoom_out")));
		// The flag outlives re-inits, so only the first init sends a snapshot request.
		if (!requested) {
			requested = true;
			requestSnapshot();
		}
		updateButtons();
	}

	private boolean removal() {
		return selection.mode() == ClaimActionPayload.Action.UNCLAIM
				|| selection.mode() == ClaimActionPayload.Action.UNLOAD;
	}

	/** Admins acting for the server always keep the loader tab, so paused server loaders can still be removed. */
	private boolean loadersAvailable() {
		return serverClaims || ClaimClientState.loading().enabledFor(false);
	}

	/**
	 * Switching tab always resets the mode to the adding action, LOAD or CLAIM. The loader tab
	 * cannot be opened while loadersAvailable() is false.
	 */
	private void tab(boolean loaders) {
		if (loaders == loaderTab || loaders && !loadersAvailable()) return;
		loaderTab = loaders;
		selection.setMode(loaders ? ClaimActionPayload.Action.LOAD : ClaimActionPayload.Action.CLAIM);
		updateButtons();
	}

	private void mode(boolean remove) {
		selection.setMode(loaderTab
				? remove ? ClaimActionPayload.Action.UNLOAD : ClaimActionPayload.Action.LOAD
				: remove ? ClaimActionPayload.Action.UNCLAIM : ClaimActionPayload.Action.CLAIM);
		updateButtons();
	}

	/**
	 * Chunks picked under one owner scope make no sense under the other, so the selection is
	 * dropped. The view also falls back to the claims tab when loaders vanish, and a snapshot is
	 * requested for the new scope.
	 */
	private void toggleOwner() {
		serverClaims = !serverClaims;
		selection.clear();
		if (!loadersAvailable()) tab(false);
		requestSnapshot();
		updateButtons();
	}

	/**
	 * When no player position is known, the old centre is kept and only the pan offset is cleared.
	 */
	private void recenter() {
		int[] player = playerChunk();
		if (player != null) {
			centerX = selectedX = player[0];
			centerZ = selectedZ = player[1];
		}
		panX = 0;
		panZ = 0;
	}

	/**
	 * Prefers the live player position and falls back to the last snapshot. It returns null when
	 * neither exists.
	 */
	private static int[] playerChunk() {
		Minecraft game = Minecraft.getInstance();
		if (game.player != null) return new int[]{game.player.chunkPosition().x(), game.player.chunkPosition().z()};
		ClaimSnapshotPayload snapshot = ClaimClientState.snapshot();
		return snapshot == null ? null : new int[]{snapshot.playerX(), snapshot.playerZ()};
	}

	/**
	 * Zooming in takes the first larger size, and zooming out keeps the last smaller one. From 18,
	 * +1 gives 24 and -1 gives 12. At either end, next stays equal to cell. The pan offset is
	 * scaled by the same ratio, so 6 px at 18 becomes 8 px at 24.
	 */
	private void zoom(int direction) {
		int next = cell;
		for (int size : ZOOM) {
			if (direction > 0 ? size > cell : size < cell) {
				next = size;
				if (direction > 0) break;
			}
		}
		panX = panX * next / cell;
		panZ = panZ * next / cell;
		cell = next;
		updateButtons();
	}

	private void pan(double dx, double dz) {
		panX += dx;
		panZ += dz;
		// Whole cells move the centre chunk; the rest stays as a sub-cell offset.
		int stepX = (int) Math.floor(panX / cell + 0.5);
		int stepZ = (int) Math.floor(panZ / cell + 0.5);
		centerX -= stepX;
		centerZ -= stepZ;
		panX -= stepX * cell;
		panZ -= stepZ * cell;
	}

	private void requestSnapshot() {
		requestedX = centerX;
		requestedZ = centerZ;
		refreshTicks = 0;
		// The radius covers half the larger map side in cells plus a margin, clamped to 16..32.
		// With a 600 px side and cell 18, 600/18 = 33, 33/2 = 16, plus 2 gives 18.
		int radius = Math.clamp(Math.max(mapW, mapH) / cell / 2 + 2, 16, 32);
		TelreRenClient.send(new ClaimActionPayload(ClaimActionPayload.Action.REQUEST, centerX, centerZ,
				List.of(), radius).forServer(serverClaims));
	}

	/**
	 * previewChunks is recorded before anything is sent, so tick() does not resend the same
	 * request. The fresh nonce makes any late answer to an older request fail preview(). An empty
	 * selection still advances the nonce and clears the stored preview, but nothing is sent.
	 */
	private void requestPreview() {
		previewChunks = Set.copyOf(selection.chunks());
		previewNonce = ClaimClientState.nextRequestId();
		ClaimClientState.clearPreview();
		if (previewChunks.isEmpty()) return;
		ClaimActionPayload.Action action = switch (selection.mode()) {
			case UNCLAIM -> ClaimActionPayload.Action.PREVIEW_UNCLAIM;
			case LOAD -> ClaimActionPayload.Action.PREVIEW_LOAD;
			case UNLOAD -> ClaimActionPayload.Action.PREVIEW_UNLOAD;
			default -> ClaimActionPayload.Action.PREVIEW_CLAIM;
		};
		TelreRenClient.send(new ClaimActionPayload(action, centerX, centerZ, List.copyOf(selection.chunks()),
				previewNonce).forServer(serverClaims));
	}

	/**
	 * Returns the stored preview only if it answers the latest request.
	 */
	private ClaimPreviewPayload preview() {
		ClaimPreviewPayload preview = ClaimClientState.preview();
		return preview != null && preview.nonce() == previewNonce ? preview : null;
	}

	/**
	 * Confirming needs an idle submit, a finished drag, a non-empty selection equal to the
	 * previewed set, and an "ok" quote for it.
	 */
	private boolean confirmable() {
		ClaimPreviewPayload preview = preview();
		return !submitting && !selection.isDragging() && !selection.chunks().isEmpty()
				&& selection.chunks().equals(previewChunks) && preview != null && preview.status().equals("ok");
	}

	private void confirm() {
		// The preview nonce ties the batch to the price the server quoted.
		if (confirmable()) submit(selection.mode(), List.copyOf(selection.chunks()), Integer.toString(previewNonce));
	}

	/**
	 * The button does double duty: with chunks selected it clears them, and otherwise it asks the
	 * server to cancel the player's own reservation.
	 */
	private void discard() {
		if (!selection.chunks().isEmpty()) selection.clear();
		else if (ClaimClientState.ownReservation() && !submitting)
			submit(ClaimActionPayload.Action.CANCEL_RESERVATION, List.of(), "");
		updateButtons();
	}

	private void submit(ClaimActionPayload.Action action, List<ClaimActionPayload.Chunk> chunks, String value) {
		// Each submit takes a new id and clears the stored result, so an older result cannot be
		// mistaken for this one's answer.
		submitNonce = ClaimClientState.nextRequestId();
		submitting = true;
		submitTicks = 0;
		ClaimClientState.clearResult();
		status = tr("saving");
		TelreRenClient.send(new ClaimActionPayload(action, centerX, centerZ, chunks, submitNonce, value)
				.forServer(serverClaims));
	}

	@Override
	public void tick() {
		ClaimSnapshotPayload snapshot = ClaimClientState.snapshot();
		ClaimResultPayload result = ClaimClientState.result();
		// A refused server-scope refresh (no snapshot follows it) means the operator rights are gone.
		boolean refused = !submitting && result != null && result.status().equals("admin_only");
		// Server scope is dropped whenever no snapshot exists, the snapshot no longer reports
		// admin, or a refresh was refused. After a refusal, a player-scope snapshot is requested
		// in its place.
		if (serverClaims && (snapshot == null || !snapshot.admin() || refused)) {
			serverClaims = false;
			selection.clear();
			if (refused) {
				ClaimClientState.clearResult();
				requestSnapshot();
			}
		}
		if (loaderTab && !loadersAvailable()) tab(false);
		// A reply counts only if it matches the submit's id. Otherwise the submit times out after
		// 200 ticks.
		if (submitting && result != null && result.requestId() == submitNonce) {
			submitting = false;
			ClaimClientState.clearResult();
			status = Component.translatable("better_claim.message." + result.status());
			if (DONE.contains(result.status())) selection.clear();
			else previewChunks = Set.of();
		} else if (submitting && ++submitTicks >= 200) {
			submitting = false;
			status = Component.translatable("better_claim.message.timeout");
		}
		// Runs after result handling, so a cleared previewChunks is re-quoted on the same tick.
		if (!selection.isDragging() && !selection.chunks().equals(previewChunks)) requestPreview();
		// Regular refreshes show claims made by others while the map is open.
		if (++refreshTicks >= 40 || Math.abs(centerX - requestedX) > 8 || Math.abs(centerZ - requestedZ) > 8)
			requestSnapshot();
		updateButtons();
	}

	private void updateButtons() {
		// Widgets exist only after init(), and this method can run before it.
		if (centerButton == null) return;
		ClaimSnapshotPayload snapshot = ClaimClientState.snapshot();
		boolean empty = selection.chunks().isEmpty();
		boolean cancel = empty && ClaimClientState.ownReservation();
		claimsTabButton.visible = loadersTabButton.visible = loadersAvailable();
		claimButton.setMessage(tr(loaderTab ? "load" : "claim"));
		unclaimButton.setMessage(tr(loaderTab ? "unload" : "unclaim"));
		confirmButton.active = confirmable();
		discardButton.setMessage(cancel ? Component.translatable("better_claim.safety.cancel") : tr("discard"));
		// Clearing a selection is always allowed, but cancelling a reservation waits for any
		// submit in flight.
		discardButton.active = !empty || cancel && !submitting;
		zoomInButton.active = cell < ZOOM[ZOOM.length - 1];
		zoomOutButton.active = cell > ZOOM[0];
		ownerButton.visible = snapshot != null && snapshot.admin();
		ownerButton.setMessage(tr(serverClaims ? "owner_server" : "owner_player"));
		rentButton.visible = ClaimClientState.rentAvailable();
	}

	/**
	 * Only a left drag in progress is restored. A finished selection and any pan are simply
	 * forgotten.
	 */
	private void cancelGesture() {
		// Roll back an unfinished rectangle; a pan or a resize never leaves half a selection.
		if (leftMapDown && selection.isDragging() && beforePress != null) selection.restore(beforePress);
		leftMapDown = false;
		panButton = 0;
	}

	/**
	 * Half-open bounds: the pixel at mapX + mapW is already outside.
	 */
	private boolean insideMap(double x, double y) {
		return x >= mapX && x < mapX + mapW && y >= mapY && y < mapY + mapH;
	}

	/**
	 * Left pixel of the centre chunk: the cell is centred in the map and shifted by the floored
	 * pan offset.
	 */
	private int originX() {
		return mapX + (mapW - cell) / 2 + (int) Math.floor(panX);
	}

	private int originY() {
		return mapY + (mapH - cell) / 2 + (int) Math.floor(panZ);
	}

	int screenX(int chunkX) {
		return originX() + (chunkX - centerX) * cell;
	}

	int screenY(int chunkZ) {
		return originY() + (chunkZ - centerZ) * cell;
	}

	/**
	 * Inverse of screenX. floorDiv sends pixels left of the origin to negative offsets, so with
	 * origin 400 and cell 18, x = 390 gives floorDiv(-10, 18) = -1.
	 */
	private int chunkX(double x) {
		return centerX + Math.floorDiv((int) Math.floor(x) - originX(), cell);
	}

	private int chunkZ(double y) {
		return centerZ + Math.floorDiv((int) Math.floor(y) - originY(), cell);
	}

	@Override
	protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
		if (super.mouseClickedScaled(event, doubleClick)) return true;
		if (!insideMap(event.x(), event.y())) return false;
		int button = event.button();
		// The first pan button held owns the pan, and pressing it rolls back any left drag first.
		// A second pan button is swallowed.
		if (button == MIDDLE || button == RIGHT) {
			if (panButton == 0) {
				cancelGesture();
				panButton = button;
			}
			return true;
		}
		// Left clicks during a pan, or a second press, do nothing.
		if (button != PRIMARY || panButton != 0 || leftMapDown) return true;
		selectedX = chunkX(event.x());
		selectedZ = chunkZ(event.y());
		// The state is saved before press() changes it, so a pan or resize can undo the gesture.
		// leftMapDown follows press()'s return value, so a refused press does not start dragging.
		beforePress = selection.save();
		leftMapDown = selection.press(button, selectedX, selectedZ);
		return true;
	}

	@Override
	protected boolean mouseDraggedScaled(MouseButtonEvent event, double dragX, double dragY) {
		// Drag deltas move the grid directly; pan() turns whole cells into centre moves.
		if (panButton != 0 && event.button() == panButton) {
			pan(dragX, dragY);
			return true;
		}
		if (leftMapDown && event.button() == PRIMARY) {
			selection.drag(chunkX(event.x()), chunkZ(event.y()));
			return true;
		}
		return super.mouseDraggedScaled(event, dragX, dragY);
	}

	@Override
	protected boolean mouseReleasedScaled(MouseButtonEvent event) {
		if (panButton != 0 && event.button() == panButton) {
			panButton = 0;
			return true;
		}
		if (leftMapDown && event.button() == PRIMARY) {
			leftMapDown = false;
			// When release() reports a change, the preview is requested at once instead of on the
			// next tick.
			if (selection.release(PRIMARY, chunkX(event.x()), chunkZ(event.y()))) requestPreview();
			updateButtons();
			return true;
		}
		return super.mouseReleasedScaled(event);
	}

	@Override
	protected boolean mouseScrolledScaled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Scrolls outside the map, or with no vertical motion, go to the parent; any positive
		// scroll zooms in one step.
		if (!insideMap(mouseX, mouseY) || scrollY == 0) return super.mouseScrolledScaled(mouseX, mouseY, scrollX, scrollY);
		zoom(scrollY > 0 ? 1 : -1);
		return true;
	}

	@Override
	protected void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		// Later calls draw on top: background, frame, header (narrowed when the rent button
		// shows), side card, map, side text, legend, and widgets last.
		updateButtons();
		int w = canvasWidth();
		int h = canvasHeight();
		ClaimSnapshotPayload snapshot = ClaimClientState.snapshot();
		g.fill(0, 0, w, h, 0xFF0E1722);
		ClaimUi.mapFrame(g, 12, 18, w - 24, h - 32);
		ClaimUi.header(g, font, title, subtitle(snapshot), 27, 34, w - (rentButton.visible ? 230 : 138));
		ClaimUi.card(g, 26, 74, 140, h - 126);
		ClaimUi.border(g, mapX - 2, mapY - 2, mapW + 4, mapH + 4, 0xFF080F18);
		ClaimUi.border(g, mapX - 1, mapY - 1, mapW + 2, mapH + 2, 0xFF536170);
		renderMap(g, mouseX, mouseY, snapshot);
		// Side text is stacked by passing each line() result as the next y.
		int y = line(g, tr("selected", selection.chunks().size(), ClaimSelection.MAX_CHUNKS), 170, ClaimUi.GOLD);
		ClaimPreviewPayload preview = preview();
		if (!selection.chunks().isEmpty() && !selection.isDragging()) {
			if (preview == null) y = line(g, tr("previewing"), y, ClaimUi.MUTED);
			else if (!preview.status().equals("ok"))
				y = line(g, Component.translatable("better_claim.message." + preview.status()), y, 0xFFFF8888);
			else {
				y = line(g, tr("cost", preview.payment().display(preview.cost())), y, ClaimUi.TEXT);
				y = line(g, tr("after", preview.resultingCount()), y, ClaimUi.TEXT);
			}
		}
		ClaimReservationPayload reservations = ClaimClientState.reservations();
		if (ClaimClientState.ownReservation())
			y = line(g, tr("reservations", reservations.ownChunks(),
					ClaimClientState.remaining(reservations.ownSeconds())), y, 0xFFFFB36B);
		line(g, status, y + 4, ClaimUi.GOLD);
		ClaimUi.rule(g, 26, h - 38, w - 52);
		ClaimMapLegend.draw(g, font, 27, h, w - 54);
		renderChildren(g, mouseX, mouseY, partial);
	}

	private Component subtitle(ClaimSnapshotPayload snapshot) {
		if (snapshot == null) return tr("loading");
		var loading = ClaimClientState.loading();
		// A server loader limit of 0 is shown as ∞.
		if (loaderTab) return serverClaims
				? tr("loaders_server", snapshot.serverLoaders(), loading.serverLimit() == 0 ? "∞" : loading.serverLimit())
				: tr("loaders_count", loading.owned(), loading.limit());
		return serverClaims ? tr("claims_server", snapshot.serverOwned())
				: tr("claims_count", snapshot.owned(), snapshot.limit());
	}

	private String dimension(ClaimSnapshotPayload snapshot) {
		// The live level's dimension is used first, then the snapshot's; with neither, an empty
		// string is returned.
		if (minecraft.level != null) return minecraft.level.dimension().identifier().toString();
		return snapshot == null ? "" : snapshot.dimension();
	}

	private void renderMap(GuiGraphicsExtractor g, int mouseX, int mouseY, ClaimSnapshotPayload snapshot) {
		String dimension = dimension(snapshot);
		var loading = ClaimClientState.loading();
		// The scissor follows the canvas scale in the pose.
		g.enableScissor(mapX, mapY, mapX + mapW, mapY + mapH);
		g.fill(mapX, mapY, mapX + mapW, mapY + mapH, 0xFF15202A);
		// The range runs from the chunk under the first map pixel to the chunk under the last, so
		// partly visible edge cells are drawn and the scissor trims them.
		for (int cz = chunkZ(mapY); cz <= chunkZ(mapY + mapH - 1); cz++) {
			for (int cx = chunkX(mapX); cx <= chunkX(mapX + mapW - 1); cx++) {
				int x = screenX(cx);
				int y = screenY(cz);
				// Each cell is layered as terrain, claim tint, loader marker when loading is
				// enabled for that owner, then reservation overlay.
				ExploredTerrainCache.draw(g, cx, cz, x, y, cell);
				ClaimSnapshotPayload.ShownClaim claim = ClaimClientState.claimAt(dimension, cx, cz);
				if (claim != null) {
					ClaimMapMarkers.claimed(g, x, y, cell, claim.role(), claim.isServerClaim());
					if (claim.forceLoaded() && loading.enabledFor(claim.isServerClaim()))
						ClaimMapMarkers.loader(g, x, y, cell);
				}
				ClaimReservationPayload.Cell reserved = ClaimClientState.reservationAt(dimension, cx, cz);
				if (reserved != null) reservation(g, x, y, reserved);
			}
		}
		// Selection, player marker, hover outline and info bar are drawn after all cells so they
		// sit on top.
		for (ClaimActionPayload.Chunk chunk : selection.chunks())
			ClaimMapMarkers.selection(g, screenX(chunk.x()), screenY(chunk.z()), cell, selection.mode());
		int[] player = playerChunk();
		if (player != null) {
			int x = screenX(player[0]) + cell / 2;
			int y = screenY(player[1]) + cell / 2;
			g.fill(x - 4, y - 4, x + 4, y + 4, 0xFF08111C);
			g.fill(x - 3, y - 3, x + 3, y + 3, 0xFFFFFFFF);
		}
		boolean hover = insideMap(mouseX, mouseY);
		int infoX = hover ? chunkX(mouseX) : selectedX;
		int infoZ = hover ? chunkZ(mouseY) : selectedZ;
		if (hover) ClaimMapMarkers.hovered(g, screenX(infoX), screenY(infoZ), cell);
		g.fill(mapX, mapY, mapX + mapW, mapY + 22, 0xD0101C28);
		g.text(font, font.plainSubstrByWidth(info(dimension, infoX, infoZ).getString(), mapW - 16),
				mapX + 8, mapY + 7, ClaimUi.TEXT, true);
		g.disableScissor();
	}

	private void reservation(GuiGraphicsExtractor g, int x, int y, ClaimReservationPayload.Cell reserved) {
		// Recovery reservations are blue; all others are orange.
		g.fill(x, y, x + cell, y + cell, reserved.recovery() ? 0x7080BFFF : 0x70FF9A3C);
		ClaimUi.border(g, x, y, cell, cell, reserved.recovery() ? 0xFF80BFFF : 0xFFFF9A3C);
		// Cells smaller than 18 px have no room for the countdown.
		if (cell < 18) return;
		int seconds = ClaimClientState.remaining(reserved.seconds());
		// Under 100 seconds the countdown shows seconds, and otherwise whole minutes rounded down,
		// so 150 shows "2m".
		String time = seconds < 100 ? seconds + "s" : seconds / 60 + "m";
		g.text(font, time, x + (cell - font.width(time)) / 2, y + (cell - 8) / 2, 0xFFFFFFFF, true);
	}

	/**
	 * A claim takes priority over a reservation, and a chunk with neither is described as wild.
	 */
	private Component info(String dimension, int x, int z) {
		MutableComponent text = tr("chunk", x, z).append(" · ");
		ClaimSnapshotPayload.ShownClaim claim = ClaimClientState.claimAt(dimension, x, z);
		ClaimReservationPayload.Cell reserved = ClaimClientState.reservationAt(dimension, x, z);
		if (claim != null) {
			return text.append(claim.name().isBlank() ? tr("unnamed") : Component.literal(claim.name()))
					.append(" · ").append(claim.isServerClaim() ? tr("server_chunk") : Component.literal(claim.ownerName()));
		}
		if (reserved != null)
			return text.append(tr("reserved_by", reserved.owner(), ClaimClientState.remaining(reserved.seconds())));
		return text.append(tr("wild"));
	}

	/**
	 * Wraps the text to the side column's width. It stops before a line would pass 204 px above
	 * the canvas bottom, which leaves 6 px above the confirm button at h - 198. It returns the y
	 * for the next block with a 3 px gap.
	 */
	private int line(GuiGraphicsExtractor g, Component text, int y, int color) {
		for (FormattedCharSequence part : font.split(text, SIDE_W)) {
			if (y + font.lineHeight > canvasHeight() - 204) break;
			g.text(font, part, SIDE_X, y, color, true);
			y += font.lineHeight + 3;
		}
		return y + 3;
	}
}
