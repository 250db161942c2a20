// Stand-in for Minecraft's net.minecraft.client.gui.Gui: only the members better_claim calls.
package net.minecraft.client.gui;

public class Gui {
    public final Hud hud = new Hud();

    public static class Hud {
        private boolean hidden;

        public boolean isHidden() { return hidden; }
    }
}
