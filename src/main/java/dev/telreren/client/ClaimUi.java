/*
 * Supplies the shared color constants, themed buttons and drawing helpers that claim screens use
 * to paint their chrome. `button` and `mapButton` both return an anonymous `ThemedButton` whose
 * `extractContents` picks edge and fill colors by priority (inactive, then highlighted, then
 * hovered or focused), then draws two nested borders, a gradient and the label. Most painters
 * build on `border`, which draws four one-pixel fills; `mapFrame`, `card` and `hint` layer several
 * of them. `hint` works out a position kept inside the screen margins and cuts overflowing lines
 * before drawing. The only state kept is each button's last tooltip.
 */
package dev.telreren.client;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared colors and drawing helpers for claim menus. */
final class ClaimUi {
	static final int BACKGROUND = 0xFF18202D;

	static final int PANEL = 0xFF222C3B;

	static final int GOLD = 0xFFFFC95B;

	static final int TEXT = 0xFFE1E7F0;

	static final int MUTED = 0xFF9FAFC3;

	private ClaimUi() {}

	/** Button that remembers its tooltip and skips the default deferred tooltip pass. */
	abstract static class ThemedButton extends Button {
		/**
		 * Last tooltip passed to `setTooltip`, readable through `hint()`. The default tooltip pass
		 * is suppressed below, so this accessor is how the tooltip stays reachable.
		 */
		private Tooltip hint;

		ThemedButton(int x, int y, int width, int height, Component label, OnPress press) {
			// The narration supplier returns the default narration text unchanged.
			super(x, y, width, height, label, press, text -> text.get());
		}

		@Override
		public void setTooltip(Tooltip tooltip) {
			// The base class is still given the tooltip, so the base `Button` keeps its own copy
			// alongside this field.
			super.setTooltip(tooltip);
			this.hint = tooltip;
		}

		Tooltip hint() {
			return hint;
		}

		/** Suppresses the default deferred tooltip rendering. */
		@Override
		protected void extractTooltipForNextRenderPass(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		}
	}

	/** Builds a button rendered entirely with the shared slab state colors. */
	static Button button(Component label, Button.OnPress press, int x, int y, int width, int height) {
		// The highlight supplier is always false, so buttons built here never use the emphasis
		// colors.
		return mapButton(label, press, x, y, width, height, () -> false);
	}

	static Button mapButton(
			Component label, Button.OnPress press, int x, int y, int width,
			int height, BooleanSupplier highlighted
	) {
		return new ThemedButton(x, y, width, height, label, press) {
			@Override
			protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
					float partialTick) {
				// Read on every frame, so a change in highlight shows without rebuilding the
				// button.
				boolean emphasize = highlighted.getAsBoolean();
				// Inactive beats highlighted, which beats hover or focus. `fillBottom` ignores
				// hover, so only the top of the gradient brightens under the mouse.
				int edge = !active ? 0xFF39424D : emphasize ? GOLD
						: isHoveredOrFocused() ? 0xFFCBD3DA : 0xFF687583;
				int fillTop = !active ? 0xFF252D38 : emphasize ? 0xFFAA8238
						: isHoveredOrFocused() ? 0xFF475364 : 0xFF34404F;
				int fillBottom = !active ? 0xFF1B2430 : emphasize ? 0xFF665029 : 0xFF222D3B;
				// Outer dark border at full size, colored border inset by 1, gradient inset by 2
				// so it fills exactly inside both. For example, an 84x24 button gets an 80x20
				// gradient.
				ClaimUi.border(graphics, getX(), getY(), getWidth(), getHeight(), 0xFF070D14);
				ClaimUi.border(graphics, getX() + 1, getY() + 1, getWidth() - 2, getHeight() - 2, edge);
				graphics.fillGradient(
						getX() + 2, getY() + 2, getX() + getWidth() - 2,
						getY() + getHeight() - 2, fillTop, fillBottom
				);
				extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
			}
		};
	}

	/** Draws a one-pixel rectangular border. */
	static void border(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int color) {
		// Top row, bottom row, left column, right column. The corners are drawn twice, which is
		// harmless for opaque colors.
		graphics.fill(x, y, x + width, y + 1, color);
		graphics.fill(x, y + height - 1, x + width, y + height, color);
		graphics.fill(x, y, x + 1, y + height, color);
		graphics.fill(x + width - 1, y, x + width, y + height, color);
	}

	/** Framed gradient background with small accent tabs at the four corners. */
	static void mapFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		graphics.fillGradient(x, y, x + width, y + height, 0xFF182433, 0xFF111B27);
		border(graphics, x, y, width, height, 0xFF080F18);
		border(graphics, x + 1, y + 1, width - 2, height - 2, 0xFF556374);
		border(graphics, x + 3, y + 3, width - 6, height - 6, 0xFF243343);
		// Tabs start at `x+4` and `x+width-12` and are 8 px wide, so the right tab ends 4 px from
		// the right edge, mirroring the left. Each pair sits on rows `y+4` and `y+height-5`.
		for (int tab : new int[]{x + 4, x + width - 12}) {
			graphics.fill(tab, y + 4, tab + 8, y + 5, 0xFF78848F);
			graphics.fill(tab, y + height - 5, tab + 8, y + height - 4, 0xFF78848F);
		}
	}

	/** Gradient content container with a double border. */
	static void card(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		graphics.fillGradient(x, y, x + width, y + height, 0xFF172330, 0xFF121C28);
		border(graphics, x, y, width, height, 0xFF384656);
		border(graphics, x + 1, y + 1, width - 2, height - 2, 0xFF283645);
	}

	/** Filled slab with a gold accent edge along the top. */
	static void panel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		graphics.fill(x, y, x + width, y + height, PANEL);
		graphics.fill(x, y, x + width, y + 3, GOLD);
	}

	/** Outer frame chrome: the gold slab sits 3px around a void background. */
	static void frame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		// The gold fill extends 3 px past every side, then the background covers the interior,
		// leaving a 3 px gold band around the given rectangle.
		graphics.fill(x - 3, y - 3, x + width + 3, y + height + 3, GOLD);
		graphics.fill(x, y, x + width, y + height, BACKGROUND);
	}

	/** Quiet divider for separating dense information regions. */
	static void rule(GuiGraphicsExtractor graphics, int x, int y, int width) {
		graphics.fill(x, y, x + width, y + 1, 0xFF76592F);
	}

	/** Dark drop-shadow tooltip placed beside its anchor and kept inside the canvas. */
	static void hint(GuiGraphicsExtractor graphics, Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY, int screenWidth, int screenHeight) {
		if (lines.isEmpty()) {
			return;
		}
		int lineHeight = font.lineHeight + 3;
		// Lines that fit in the screen height minus 58 px of margin, but at least one. With a 9 px
		// font (12 px per line) and height 200: (200-58)/12 = 11 lines.
		int visibleLines = Math.min(lines.size(), Math.max(1, (screenHeight - 58) / lineHeight));
		// The widest line plus 22 px padding, capped at `screenWidth-32` so the 16 px margins on
		// both sides always leave room for the x clamp.
		int width = Math.min(screenWidth - 32, lines.stream().mapToInt(font::width).max().orElse(0) + 22);
		int height = 23 + visibleLines * lineHeight;
		// Placed to the right of the cursor; if it would cross the right margin it flips to the
		// left side. The clamp then pins it inside the 16 px margins.
		int x = mouseX + 14;
		if (x + width > screenWidth - 16) {
			x = mouseX - width - 12;
		}
		x = Math.clamp(x, 16, screenWidth - width - 16);
		// Same flip as for x: below the cursor unless that overflows the bottom margin, then
		// above.
		int y = mouseY + 16;
		if (y + height > screenHeight - 16) {
			y = mouseY - height - 10;
		}
		y = Math.clamp(y, 16, screenHeight - height - 16);
		graphics.nextStratum();
		graphics.fill(x + 3, y + 3, x + width + 3, y + height + 3, 0x70070D14);
		card(graphics, x, y, width, height);
		border(graphics, x, y, width, height, 0xFF687583);
		rule(graphics, x + 10, y + 7, width - 20);
		// A gold accent covering the start of the rule, 18 px long (`x+10` to `x+28`), or shorter
		// when the tooltip is under 38 px wide.
		graphics.fill(x + 10, y + 7, x + Math.min(28, width - 10), y + 8, GOLD);
		for (int line = 0; line < visibleLines; line++) {
			FormattedCharSequence content = line == visibleLines - 1 && visibleLines < lines.size()
					? Component.literal("…").getVisualOrderText() : lines.get(line);
			graphics.text(font, content, x + 11, y + 14 + line * lineHeight, TEXT, true);
		}
	}

	/** Content top offset that vertically centers footer content in the band near the canvas bottom. */
	static int footerContentY(int canvasHeight, float fontHeight) {
		// The band runs from the rule at `canvasHeight-37` to `canvasHeight-18`, which is 19 px
		// tall. With a 9 px font: 523 + round(5.0) = 528 for a 560 px canvas.
		int ruleY = canvasHeight - 37;
		int bottomY = canvasHeight - 18;
		return ruleY + Math.round((bottomY - ruleY - fontHeight) / 2.0F);
	}

	/** Large gold title followed by a rule up to rightX, with muted secondary context below. */
	static void header(GuiGraphicsExtractor graphics, Font font, Component title, Component subtitle, int x, int y, int rightX) {
		Component emphasis = title.copy().withStyle(ChatFormatting.BOLD);
		// Push/pop confines the 1.4x scale to the title. Translating before scaling keeps the
		// title's top-left at `(x, y)`.
		graphics.pose().pushMatrix();
		graphics.pose().translate(x, y);
		graphics.pose().scale(1.4F, 1.4F);
		graphics.text(font, emphasis, 0, 0, GOLD, true);
		graphics.pose().popMatrix();
		// The title's drawn width is its unscaled width times 1.4, rounded, plus an 18 px gap.
		// `Math.max(0, …)` stops a negative rule width when the title reaches `rightX`.
		int titleEndX = x + Math.round(font.width(emphasis) * 1.4F) + 18;
		rule(graphics, titleEndX, y + 5, Math.max(0, rightX - titleEndX));
		graphics.text(font, subtitle, x, y + 20, MUTED, true);
	}

	/**
	 * Four 3x3 squares at the corners of an 8x8 box, separated by a 2 px gap.
	 */
	static void chunkIcon(GuiGraphicsExtractor graphics, int x, int y, int color) {
		graphics.fill(x, y, x + 3, y + 3, color);
		graphics.fill(x + 5, y, x + 8, y + 3, color);
		graphics.fill(x, y + 5, x + 3, y + 8, color);
		graphics.fill(x + 5, y + 5, x + 8, y + 8, color);
	}

}
