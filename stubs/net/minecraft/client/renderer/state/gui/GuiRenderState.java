// Stand-in for Minecraft's net.minecraft.client.renderer.state.gui.GuiRenderState: there is no renderer, so it holds nothing.
package net.minecraft.client.renderer.state.gui;

public class GuiRenderState {
}
