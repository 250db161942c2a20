// Stand-in for Minecraft's net.minecraft.client.Minecraft (the client): only the members better_claim calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    private final ResourceManager resources = new ResourceManager();
    private final TextureManager textures = new TextureManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public boolean isPaused() { return false; }

    public ResourceManager getResourceManager() { return resources; }

    public TextureManager getTextureManager() { return textures; }
}
