/*
 * Shows a large title and a smaller subtitle in the middle of the HUD after show receives a
 * payload, fading in over 10 ticks, holding for 60 and fading out over 15. show styles the text,
 * records the current level and starts an 85-tick countdown; tick decrements it while the game is
 * unpaused and drops the title when the player or level changes. The registered HUD element turns
 * the remaining ticks and partial tick into an alpha, and draw lays out both lines scaled to fit
 * the screen width. The probe methods expose counters and the current state.
 */
package dev.telreren.client;

import dev.telreren.claim.ClaimTextStyle;
import dev.telreren.network.ClaimEntryTitlePayload;

import java.util.function.UnaryOperator;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public final class ClaimEntryTitleOverlay {
	private static final int FADE_IN = 10;
	private static final int HOLD = 60;
	private static final int FADE_OUT = 15;
	private static final int DURATION = FADE_IN + HOLD + FADE_OUT;
	private static ClaimEntryTitlePayload current;
	private static ClientLevel level;
	private static Component title = Component.empty();
	private static Component subtitle = Component.empty();
	private static int remaining;
	/**
	 * Counts calls to show and drawn frames; only the probe methods read them.
	 */
	private static int shown;
	private static long frames;

	private ClaimEntryTitleOverlay() {}

	public static void register() {
		HudElementRegistry.attachElementAfter(VanillaHudElements.TITLE_AND_SUBTITLE,
				Identifier.fromNamespaceAndPath("better_claim", "welcome"), (graphics, delta) -> {
			Minecraft client = Minecraft.getInstance();
			// Skips drawing when no title is set, the countdown has ended, the level differs from
			// the one recorded by show, there is no player or the HUD is hidden.
			if (current == null || remaining <= 0 || client.level != level
					|| client.player == null || client.gui.hud.isHidden()) return;
			// Subtracting the partial tick makes the fade change smoothly between ticks.
			float visibleTicks = remaining - delta.getGameTimeDeltaPartialTick(false);
			// Takes the lower of the fade-in and fade-out ramps, capped at 1. visibleTicks 80
			// gives (85 - 80) / 10 = 0.5 while fading in; visibleTicks 6 gives 6 / 15 = 0.4 while
			// fading out.
			float progress = Math.min(1, Math.min(
					(DURATION - visibleTicks) / FADE_IN, visibleTicks / FADE_OUT));
			int alpha = Math.clamp((int) (255 * progress), 0, 255);
			// Frames with alpha below 4 are not drawn and not counted.
			if (alpha < 4) return;
			frames++;
			draw(graphics, client.font, title, subtitle,
					graphics.guiWidth() / 2f, graphics.guiHeight() / 2f - 24f,
					graphics.guiWidth() - 40, 1f, alpha);
		});
	}

	public static void show(ClaimEntryTitlePayload payload) {
		current = payload;
		shown++;
		// Recorded so that tick and the renderer drop the title once the world changes.
		level = Minecraft.getInstance().level;
		remaining = DURATION;
		title = styled(payload.title(), payload.style().title());
		subtitle = styled(payload.subtitle(), payload.style().subtitle());
	}

	public static void tick(Minecraft client) {
		if (client.player == null || client.level != level) {
			current = null; level = null; remaining = 0;
			return;
		}
		if (!client.isPaused() && remaining > 0) remaining--;
	}

	public static int probeTitles() { return shown; }

	public static long probeFrames() { return frames; }

	public static String probeTitle() { return title.getString(); }

	public static int probeRemaining() { return remaining; }

	/**
	 * Checks for a font/<path>.json resource under the style's font id and falls back to the
	 * default font when none exists.
	 */
	public static Component styled(String text, ClaimTextStyle style) {
		Identifier id = Identifier.parse(style.font());
		if (Minecraft.getInstance().getResourceManager().getResource(
				id.withPath(path -> "font/" + path + ".json")).isEmpty())
			id = Identifier.withDefaultNamespace("default");
		var selectedFont = new FontDescription.Resource(id);
		return Component.literal(text).withStyle((UnaryOperator<Style>) current ->
				current.withColor(style.color()).withFont(selectedFont));
	}

	public static void draw(GuiGraphicsExtractor g, Font font, Component title,
			Component subtitle, float centerX, float centerY, float maxWidth,
			float scale, int alpha) {
		boolean main = !title.getString().isBlank();
		boolean sub = !subtitle.getString().isBlank();
		// The title is drawn at 4x and the subtitle at 1.5x, so the wider one sets the scale. A
		// title 100 wide needs 400, and with maxWidth 280 the scale becomes 0.7. Math.max(1f, ...)
		// avoids dividing by zero when both lines are blank.
		float requested = Math.max(main ? font.width(title) * 4f : 0,
				sub ? font.width(subtitle) * 1.5f : 0);
		scale = Math.min(scale, maxWidth / Math.max(1f, requested));
		float titleHeight = main ? font.lineHeight * 4f * scale : 0;
		float subtitleHeight = sub ? font.lineHeight * 1.5f * scale : 0;
		float gap = main && sub ? 4f * scale : 0;
		// Centres the combined height of both lines and the gap on centerY.
		float startY = centerY - (titleHeight + gap + subtitleHeight) / 2f;
		if (main) line(g, font, title, centerX, startY, 4f * scale, alpha);
		if (sub) line(g, font, subtitle, centerX, startY + titleHeight + gap, 1.5f * scale, alpha);
	}

	private static void line(GuiGraphicsExtractor g, Font font, Component text,
			float centerX, float y, float scale, int alpha) {
		g.pose().pushMatrix();
		// Shifts left by half the scaled width so the text is centred on centerX.
		g.pose().translate(centerX - font.width(text) * scale / 2f, y);
		g.pose().scale(scale, scale);
		// Puts alpha in the top byte over white RGB.
		g.text(font, text, 0, 0, alpha << 24 | 0x00FFFFFF, true);
		g.pose().popMatrix();
	}
}
