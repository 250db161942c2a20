// Stand-in for Minecraft's net.minecraft.client.gui.Gui: only the members better_claim calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() { return screen; }

    /** The stand-in never shows a loading overlay. */
    public Overlay overlay() { return null; }

    /** Closes the open screen and lays the new one out at the window's GUI size. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        Window window = Minecraft.getInstance().getWindow();
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // Nothing hides the HUD in the stand-in.
    public static class Hud {
        public boolean isHidden() { return false; }
    }
}
