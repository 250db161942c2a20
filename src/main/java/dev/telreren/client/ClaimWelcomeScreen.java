/*
 * Edits a claim's entry title and subtitle (text, color code and font for each), with a live
 * preview and an on/off toggle. Claim data, welcome style, editability and status are read from
 * the parent `ClaimSettingsScreen`, and changes go back through `parent.send` and
 * `parent.sendWelcome`; `tick` calls `parent.poll`. `init` rebuilds every widget but carries typed
 * values over from the previous boxes, so running it again keeps unsaved edits. Each frame,
 * `renderScaled` syncs active flags and labels from parent state before drawing. Color codes go
 * through `color()`, where -1 marks input that disables saving and turns the field border red.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.claim.ClaimWelcomeStyle;
import dev.telreren.network.ClaimAreaActionPayload;
import dev.telreren.network.ClaimSnapshotPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

public final class ClaimWelcomeScreen extends ScaledClaimScreen {

	/**
	 * 24-bit RGB values without alpha. Alpha is added when a swatch is drawn, and `hex()` writes
	 * them as `#RRGGBB`.
	 */
	private static final int[] PALETTE = {
			0xFFFFFF, 0xFFCC55, 0xFF7777, 0xFFAA55, 0x88DD88,
			0x55DDFF, 0x7799FF, 0xDD88FF
	};

	private final ClaimSettingsScreen parent;

	private Button toggle;

	private Button saveTitle;

	private Button saveSubtitle;

	private Button titleFontButton;

	private Button subtitleFontButton;

	private Button titleFontPrevious;

	private Button subtitleFontPrevious;

	private Button titleFontNext;

	private Button subtitleFontNext;

	private EditBox titleBox;

	private EditBox subtitleBox;

	private EditBox titleColorBox;

	private EditBox subtitleColorBox;

	/**
	 * Selected font ids. Seeded from the parent's welcome style only while null (the first
	 * `init`), then changed only by the step buttons, so they survive later `init` calls.
	 */
	private String titleFont;

	private String subtitleFont;

	/**
	 * Rebuilt on every `init`. `stepFont` and `fontLabel` index into this list.
	 */
	private List<String> fonts;

	/**
	 * Holds both palettes' swatches (8 each) so `renderScaled` can set their active flag. Cleared
	 * in `init` before refilling.
	 */
	private final List<Button> paletteButtons = new ArrayList<>();


	public ClaimWelcomeScreen(ClaimSettingsScreen parent) {
		super(Component.translatable("better_claim.welcome.title"), 800, 560);
		this.parent = parent;
	}

	/**
	 * Three fifths of the canvas width after 64 px of outer margins, in integer math. For an 800
	 * px canvas: 736*3/5 = 441, so the preview starts at 26+12+441 = 479 and is 800-479-26 = 295
	 * wide.
	 */
	private int editorWidth() {
		return (canvasWidth() - 64) * 3 / 5;
	}

	private int previewX() {
		return 26 + 12 + editorWidth();
	}

	private int previewWidth() {
		return canvasWidth() - previewX() - 26;
	}

	@Override
	protected void init() {
		int editor = editorWidth();
		// `inner` is the editor content width after 12 px padding on each side. `fieldWidth`
		// leaves 98 px for the 90 px save button plus a gap.
		int inner = editor - 24;
		int fieldWidth = inner - 98;
		addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.settings.back"), b -> onClose(),
				canvasWidth() - 122, 29, 84, 24, () -> false));
		// Label starts empty because `renderScaled` sets it every frame. Highlighted while the
		// claim's entry title is enabled.
		toggle = addRenderableWidget(ClaimUi.mapButton(Component.empty(), b ->
				parent.send(ClaimAreaActionPayload.Action.TOGGLE_ENTRY_TITLE, ""),
				26 + 12, 115, editor - 24, 26,
				() -> claim() != null && claim().entryTitleEnabled()));
		ClaimSnapshotPayload.ShownClaim claim = claim();
		ClaimWelcomeStyle style = parent.welcomeStyle();
		// On the first `init` the boxes are null, so values come from the claim (or empty text
		// without one). On later runs the old box text is kept, so unsaved edits survive the
		// rebuild.
		String title = titleBox == null ? claim == null ? "" : claim.entryTitle() : titleBox.getValue();
		String subtitle = subtitleBox == null ? claim == null ? "" : claim.entrySubtitle() : subtitleBox.getValue();
		String titleCode = titleColorBox == null
				? hex(style.title().color()) : titleColorBox.getValue();
		String subtitleCode = subtitleColorBox == null
				? hex(style.subtitle().color()) : subtitleColorBox.getValue();
		if (titleFont == null) titleFont = style.title().font();
		if (subtitleFont == null) subtitleFont = style.subtitle().font();
		fonts = ClaimFonts.available(minecraft.getResourceManager(), titleFont, subtitleFont);
		// Text limits of 64 and 96 characters. The color boxes below allow 7, which fits a '#'
		// plus six hex digits.
		titleBox = textField("better_claim.welcome.main", 26 + 12, 174, fieldWidth, 64);
		titleBox.setValue(title);
		saveTitle = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.welcome.save"), b -> save(false),
				26 + 12 + inner - 90, 174, 90, 26, () -> false));
		subtitleBox = textField("better_claim.welcome.sub", 26 + 12, 308, fieldWidth, 96);
		subtitleBox.setValue(subtitle);
		saveSubtitle = addRenderableWidget(ClaimUi.mapButton(Component.translatable("better_claim.welcome.save"), b -> save(true),
				26 + 12 + inner - 90, 308, 90, 26, () -> false));
		// Color boxes start at x=90, to the right of the "color" labels drawn at x=38 in
		// `renderScaled`.
		titleColorBox = textField("better_claim.welcome.color", 90, 210, 90, 7);
		titleColorBox.setValue(titleCode);
		subtitleColorBox = textField("better_claim.welcome.color", 90, 344, 90, 7);
		subtitleColorBox.setValue(subtitleCode);
		// Without this clear, every `init` would append another 16 swatches to the list.
		paletteButtons.clear();
		palette(titleColorBox, 210);
		palette(subtitleColorBox, 344);
		// Clicking the font name steps forward, the same as the › button.
		titleFontButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(),
				b -> titleFont = stepFont(titleFont, 1), 26 + 12 + 34, 246, inner - 68, 26, () -> false));
		subtitleFontButton = addRenderableWidget(ClaimUi.mapButton(Component.empty(),
				b -> subtitleFont = stepFont(subtitleFont, 1), 26 + 12 + 34, 380, inner - 68, 26, () -> false));
		titleFontPrevious = addRenderableWidget(ClaimUi.mapButton(Component.literal("‹"),
				b -> titleFont = stepFont(titleFont, -1), 26 + 12, 246, 28, 26, () -> false));
		titleFontNext = addRenderableWidget(ClaimUi.mapButton(Component.literal("›"),
				b -> titleFont = stepFont(titleFont, 1), 26 + 12 + inner - 28, 246, 28, 26, () -> false));
		subtitleFontPrevious = addRenderableWidget(ClaimUi.mapButton(Component.literal("‹"),
				b -> subtitleFont = stepFont(subtitleFont, -1), 26 + 12, 380, 28, 26, () -> false));
		subtitleFontNext = addRenderableWidget(ClaimUi.mapButton(Component.literal("›"),
				b -> subtitleFont = stepFont(subtitleFont, 1), 26 + 12 + inner - 28, 380, 28, 26, () -> false));
	}

	private String stepFont(String current, int direction) {
		// `floorMod` wraps in both directions. With 5 fonts, index 0 stepping -1 gives 4. An id
		// missing from the list has index -1, so +1 picks the first entry.
		return fonts.get(Math.floorMod(fonts.indexOf(current) + direction, fonts.size()));
	}

	private Component fontLabel(String id) {
		// Font name followed by its position, for example " · 2/5". It is cut as plain text to
		// `editorWidth()-112` px so it fits between the arrow buttons; cutting the plain string
		// drops any styling.
		MutableComponent text = Component.translatable(
				"better_claim.welcome.font",
				ClaimFonts.name(id)
		).append(" · " + (fonts.indexOf(id) + 1) + "/" + fonts.size());
		return Component.literal(font.plainSubstrByWidth(text.getString(), editorWidth() - 112));
	}

	private void palette(EditBox target, int y) {
		// Swatches are 23 px wide at a 27 px step from x=188. The eighth ends at 188+7*27+23 =
		// 400.
		for (int index = 0; index < PALETTE.length; index++) {
			int value = PALETTE[index];
			// A click writes the hex code into the target box, so saving and the preview read it
			// exactly like typed input.
			paletteButtons.add(addRenderableWidget(new Button(
					26 + 12 + 150 + index * 27, y, 23, 26,
					Component.literal(hex(value)), b -> target.setValue(hex(value)),
					text -> text.get()
			) {
				@Override
				protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
						float partialTick) {
					int x = getX();
					int top = getY();
					graphics.fill(x, top, x + getWidth(), top + getHeight(), 0xFF101C28);
					// The border turns gold when the box's parsed value equals this swatch, so a
					// matching code typed in lowercase or without '#' also highlights it.
					ClaimUi.border(graphics, x, top, getWidth(), getHeight(),
							!active ? 0xFF39424D : ClaimWelcomeScreen.color(target.getValue()) == value ? ClaimUi.GOLD
							: isHoveredOrFocused() ? ClaimUi.TEXT : 0xFF687583);
					// ORing in a full alpha byte turns the 24-bit palette value into an opaque
					// color.
					graphics.fill(x + 5, top + 6, x + getWidth() - 5, top + getHeight() - 6, 0xFF000000 | value);
				}
			}));
		}
	}

	private static String hex(int value) {
		// Uppercase, zero-padded to six digits; for example, 0x55DDFF becomes "#55DDFF".
		return String.format(Locale.ROOT, "#%06X", value);
	}

	private static int color(String value) {
		// Accepts an optional leading '#' and exactly six hex digits, otherwise returns -1.
		// "#ffcc55" gives 0xFFCC55, while "#FFF" gives -1. Six digits never exceed 0xFFFFFF, so
		// valid results are never negative and -1 is unambiguous.
		String normalized = value.startsWith("#") ? value.substring(1) : value;
		if (!normalized.matches("[a-fA-F0-9]{6}")) return -1;
		return Integer.parseInt(normalized, 16);
	}

	private void save(boolean subtitle) {
		int color = color((subtitle ? subtitleColorBox : titleColorBox).getValue());
		// An invalid code aborts the save silently; `renderScaled` also disables the matching save
		// button in that case.
		if (color < 0) return;
		// Sends only the line chosen by `subtitle`: its text, parsed color and current font.
		parent.sendWelcome(subtitle, subtitle ? subtitleBox.getValue() : titleBox.getValue(),
				new ClaimTextStyle(color, subtitle ? subtitleFont : titleFont));
	}

	private EditBox textField(String key, int x, int y, int width, int maxLength) {
		// The field sits 8 px inside the given box and is 16 px narrower. `drawTextField` paints
		// the 26 px box around it using the same 8 px offsets, since the field draws no border of
		// its own.
		EditBox field = addRenderableWidget(new EditBox(font, x + 8, y + 8, width - 16, 12,
				Component.translatable(key)));
		field.setBordered(false);
		field.setTextColor(ClaimUi.TEXT);
		field.setTextColorUneditable(ClaimUi.MUTED);
		field.setMaxLength(maxLength);
		return field;
	}

	@Override
	protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
		// A right click anywhere in a field's 26 px box focuses it and forwards a click with x
		// clamped inside the field and y at its top plus 5, so the click lands in the text area.
		for (EditBox field : new EditBox[]{titleBox, subtitleBox, titleColorBox, subtitleColorBox}) {
			if (field.active && event.button() == 1
					&& event.x() >= field.getX() - 8 && event.x() < field.getX() + field.getWidth() + 8
					&& event.y() >= field.getY() - 8 && event.y() < field.getY() + 18) {
				setFocused(field);
				setDragging(true);
				return field.mouseClicked(new MouseButtonEvent(Math.clamp(event.x(), field.getX(),
								field.getX() + field.getWidth() - 1), field.getY() + 5, event.buttonInfo()),
						doubleClick);
			}
		}
		// Every other click goes to the default handling.
		return super.mouseClickedScaled(event, doubleClick);
	}

	private ClaimSnapshotPayload.ShownClaim claim() {
		return parent.claim();
	}

	@Override
	public void tick() {
		// Polling the parent each tick lets claim and status updates arrive while this screen is
		// open.
		parent.poll();
	}

	@Override
	protected void renderScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int editor = editorWidth();
		int previewLeft = previewX();
		int previewFrameWidth = previewWidth();
		// Active flags and labels below are recomputed every frame from `parent.editable()` and
		// the claim, so changes show without a new `init`.
		graphics.fill(0, 0, canvasWidth(), canvasHeight(), 0xFF0E1722);
		ClaimUi.mapFrame(graphics, 12, 18, canvasWidth() - 24, canvasHeight() - 32);
		ClaimUi.header(graphics, font, title,
				Component.literal(font.plainSubstrByWidth(parent.areaLabel().getString(), canvasWidth() - 164)),
				27, 34, canvasWidth() - 138);
		section(graphics, 26, editor, "better_claim.welcome.texts");
		section(graphics, previewLeft, previewFrameWidth, "better_claim.welcome.preview");
		ClaimSnapshotPayload.ShownClaim claim = claim();
		boolean enabled = claim != null && claim.entryTitleEnabled();
		boolean editable = parent.editable();
		toggle.setMessage(Component.translatable("better_claim.welcome.enabled",
				Component.translatable(enabled ? "better_claim.common.on" : "better_claim.common.off")));
		toggle.active = editable;
		subtitleColorBox.active = editable;
		titleColorBox.active = editable;
		subtitleBox.active = editable;
		titleBox.active = editable;
		subtitleFontButton.active = editable;
		titleFontButton.active = editable;
		subtitleFontNext.active = editable;
		titleFontNext.active = editable;
		subtitleFontPrevious.active = editable;
		titleFontPrevious.active = editable;
		paletteButtons.forEach(button -> button.active = editable);
		// Each save button also needs a parsable code in its own color box.
		saveTitle.active = editable && color(titleColorBox.getValue()) >= 0;
		saveSubtitle.active = editable && color(subtitleColorBox.getValue()) >= 0;
		titleFontButton.setMessage(fontLabel(titleFont));
		subtitleFontButton.setMessage(fontLabel(subtitleFont));
		graphics.text(font, Component.translatable("better_claim.welcome.main"), 38, 158, ClaimUi.GOLD, true);
		ClaimUi.rule(graphics, 38, 281, editor - 24);
		graphics.text(font, Component.translatable("better_claim.welcome.sub"), 38, 292, ClaimUi.GOLD, true);
		graphics.text(font, Component.translatable("better_claim.welcome.color"), 38, 218, ClaimUi.MUTED, true);
		graphics.text(font, Component.translatable("better_claim.welcome.color"), 38, 352, ClaimUi.MUTED, true);
		for (EditBox field : new EditBox[]{titleBox, subtitleBox, titleColorBox, subtitleColorBox}) drawTextField(graphics, field);
		// The hint becomes the invalid-color message if either color box fails to parse.
		boolean validColors = color(titleColorBox.getValue()) >= 0 && color(subtitleColorBox.getValue()) >= 0;
		drawWrapped(graphics, Component.translatable(
						validColors ? "better_claim.welcome.save_hint" : "better_claim.welcome.invalid_color"),
				38, 420, editor - 24, validColors ? ClaimUi.MUTED : 0xFFFF8888);
		ClaimUi.rule(graphics, 38, canvasHeight() - 112, editor - 24);
		drawWrapped(graphics, parent.status(), 38, canvasHeight() - 96, editor - 24, ClaimUi.GOLD);
		drawWrapped(graphics, Component.translatable("better_claim.welcome.preview_hint"),
				previewLeft + 12, 116, previewFrameWidth - 24, ClaimUi.MUTED);
		// The preview is `canvasHeight-330` tall, which is 230 px on a 560 px canvas.
		drawPreview(graphics, previewLeft + 12, 160, previewFrameWidth - 24, canvasHeight() - 330);
		drawWrapped(graphics, Component.translatable("better_claim.welcome.font_hint"),
				previewLeft + 12, canvasHeight() - 155, previewFrameWidth - 24, ClaimUi.MUTED);
		drawWrapped(graphics, Component.translatable(
						enabled ? "better_claim.welcome.active_hint" : "better_claim.welcome.inactive_hint"),
				previewLeft + 12, canvasHeight() - 95, previewFrameWidth - 24,
				enabled ? ClaimUi.GOLD : ClaimUi.MUTED);
		ClaimUi.rule(graphics, 26, canvasHeight() - 38, canvasWidth() - 52);
		graphics.text(font, Component.translatable("better_claim.welcome.hint"), 27,
				ClaimUi.footerContentY(canvasHeight(), font.lineHeight), ClaimUi.MUTED, true);
		// Widgets are drawn last, over the backgrounds and the field frames.
		renderChildren(graphics, mouseX, mouseY, partialTick);
	}

	private void section(GuiGraphicsExtractor graphics, int left, int width, String key) {
		ClaimUi.card(graphics, left, 74, width, canvasHeight() - 126);
		ClaimUi.chunkIcon(graphics, left + 12, 87, ClaimUi.GOLD);
		graphics.text(font, Component.translatable(key), left + 28, 87, ClaimUi.GOLD, true);
		ClaimUi.rule(graphics, left + 12, 104, width - 24);
	}

	private void drawTextField(GuiGraphicsExtractor graphics, EditBox field) {
		int left = field.getX() - 8;
		int top = field.getY() - 8;
		int width = field.getWidth() + 16;
		graphics.fill(left, top, left + width, top + 26, 0xFF101C28);
		// A bad color code takes priority over both the inactive and the focused border colors.
		boolean invalidColor = (field == titleColorBox || field == subtitleColorBox) && color(field.getValue()) < 0;
		ClaimUi.border(graphics, left, top, width, 26,
				invalidColor ? 0xFFFF8888 : !field.active ? 0xFF39424D : field.isFocused() ? ClaimUi.GOLD : 0xFF556374);
	}

	private void drawWrapped(GuiGraphicsExtractor graphics, Component text, int left, int top, int width, int color) {
		for (FormattedCharSequence line : font.split(text, width)) {
			graphics.text(font, line, left, top, color, true);
			// Lines advance by `lineHeight+3`, the same spacing `ClaimUi.hint` uses.
			top += font.lineHeight + 3;
		}
	}

	private void drawPreview(GuiGraphicsExtractor graphics, int left, int top, int width, int height) {
		graphics.fillGradient(left, top, left + width, top + height, 0xFF203246, 0xFF0E1722);
		ClaimUi.border(graphics, left, top, width, height, 0xFF384656);
		String title = titleBox.getValue();
		ClaimSnapshotPayload.ShownClaim claim = claim();
		// A blank title falls back to the claim name, or to the owner name when the name is blank
		// too. Without a claim it stays blank.
		if (title.isBlank() && claim != null) title = claim.name().isBlank() ? claim.ownerName() : claim.name();
		// `Math.max` substitutes 0 for the -1 of an invalid code, so the preview keeps drawing
		// while a code is half typed.
		ClaimTextStyle mainStyle = new ClaimTextStyle(Math.max(0,
				color(titleColorBox.getValue())), titleFont);
		ClaimTextStyle subStyle = new ClaimTextStyle(Math.max(0,
				color(subtitleColorBox.getValue())), subtitleFont);
		// Both lines go in with their styles, and the center of the preview box is passed as the
		// position.
		ClaimEntryTitleOverlay.draw(graphics, font, ClaimEntryTitleOverlay.styled(title, mainStyle),
				ClaimEntryTitleOverlay.styled(subtitleBox.getValue(), subStyle),
				left + width / 2.0F, top + height / 2.0F, width - 24, 1.0F, 255);
	}

	@Override
	public void onClose() {
		// Returns to the parent screen instead of closing, so the parent's state carries on.
		minecraft.gui.setScreen(parent);
	}
}
