/*
 * Draws a menu laid out for a fixed design size by scaling the pose down when the window is
 * smaller, and divides every mouse position by the same scale before the usual Screen handling.
 * uiScale drives both sides, while canvasWidth and canvasHeight widen the canvas along the axis
 * with spare room. Subclasses draw in renderScaled and can hook the Scaled input methods.
 */
package dev.telreren.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Claim menu laid out on a canvas of at least the design size, drawn scaled down to fit the window. */
public abstract class ScaledClaimScreen extends Screen {
	private final int designWidth;
	private final int designHeight;

	protected ScaledClaimScreen(Component title, int designWidth, int designHeight) {
		super(title);
		this.designWidth = designWidth;
		this.designHeight = designHeight;
	}

	/** Canvas-to-screen factor: shrinks the design to fit, never enlarges it. */
	public float uiScale() {
		// Design 400x300 in a 640x240 window gives min(1.6, 0.8) = 0.8; a zero size before layout
		// gives 0, which falls back to 1.
		float scale = Math.min(width / (float) designWidth, height / (float) designHeight);
		return scale > 0 ? Math.min(1F, scale) : 1F;
	}

	public int canvasWidth() {
		// With that 0.8 scale the canvas is max(400, round(640 / 0.8)) = 800 wide, so the spare
		// width is usable rather than left empty.
		return Math.max(designWidth, Math.round(width / uiScale()));
	}

	public int canvasHeight() {
		return Math.max(designHeight, Math.round(height / uiScale()));
	}

	protected abstract void renderScaled(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial);

	/**
	 * Reaches Screen's own widget rendering, which the override below replaces; calling it from
	 * renderScaled draws the widgets inside the scaled pose.
	 */
	protected void renderChildren(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		super.extractRenderState(g, mouseX, mouseY, partial);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		float scale = uiScale();
		// Truncated canvas coordinates, used for renderScaled and for the hover test below.
		int x = (int) (mouseX / scale);
		int y = (int) (mouseY / scale);
		g.pose().pushMatrix();
		g.pose().scale(scale, scale);
		renderScaled(g, x, y, partial);
		// Only the first hovered visible button with a hint shows it, drawn inside the pushed
		// matrix with the canvas size as its bounds.
		for (GuiEventListener child : children()) {
			if (child instanceof ClaimUi.ThemedButton button && button.visible && button.hint() != null
					&& x >= button.getX() && x < button.getX() + button.getWidth()
					&& y >= button.getY() && y < button.getY() + button.getHeight()) {
				ClaimUi.hint(g, font, button.hint().toCharSequence(minecraft), x, y, canvasWidth(), canvasHeight());
				break;
			}
		}
		g.pose().popMatrix();
	}

	private MouseButtonEvent scaled(MouseButtonEvent event) {
		float scale = uiScale();
		return new MouseButtonEvent(event.x() / scale, event.y() / scale, event.buttonInfo());
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		return mouseClickedScaled(scaled(event), doubleClick);
	}

	protected boolean mouseClickedScaled(MouseButtonEvent event, boolean doubleClick) {
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		return mouseReleasedScaled(scaled(event));
	}

	protected boolean mouseReleasedScaled(MouseButtonEvent event) {
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		float scale = uiScale();
		// Drag deltas are scaled like positions; scroll amounts below are not, as they are wheel
		// steps rather than distances.
		return mouseDraggedScaled(scaled(event), dragX / scale, dragY / scale);
	}

	protected boolean mouseDraggedScaled(MouseButtonEvent event, double dragX, double dragY) {
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return mouseScrolledScaled(mouseX / uiScale(), mouseY / uiScale(), scrollX, scrollY);
	}

	protected boolean mouseScrolledScaled(double mouseX, double mouseY, double scrollX, double scrollY) {
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		super.mouseMoved(mouseX / uiScale(), mouseY / uiScale());
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind this screen.
		return false;
	}
}
