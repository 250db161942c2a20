// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: there is no renderer, so drawing calls do nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix3x2fStack;

/**
 * The GuiRenderState given to the four-argument constructor is never stored, so nothing reaches
 * it, whereas the game's class records what is drawn there.
 */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The mouse position is not kept: nothing is drawn. */
    public GuiGraphicsExtractor(Minecraft minecraft, GuiRenderState state, int mouseX, int mouseY) {
        this(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    public enum HoveredTextEffects { NONE }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public Matrix3x2fStack pose() { return pose; }

    public void nextStratum() {}

    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {}

    public void text(Font font, Component text, int x, int y, int color) {}

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {}

    public void centeredText(Font font, Component text, int x, int y, int color) {}

    public void enableScissor(int x0, int y0, int x1, int y1) {}

    public void disableScissor() {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public ActiveTextCollector textRendererForWidget(AbstractWidget widget, HoveredTextEffects effects) {
        return new ActiveTextCollector();
    }
}
