// Stand-in for Minecraft's net.minecraft.client.gui.screens.TitleScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.empty()); }
}
