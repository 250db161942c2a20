// Stand-in for Minecraft's net.minecraft.client.Minecraft (the client): only the members better_claim calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * isGameLoadFinished is fixed at true and stop does nothing here, whereas the game reports whether
 * its loading has finished and stop ends its main loop; gameDirectory is fixed to run instead of
 * coming from the launch arguments.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final File gameDirectory = new File("run");
    private final Window window = new Window();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private boolean runningTask;
    private InputType lastInputType = InputType.NONE;
    private final ResourceManager resources = new ResourceManager();
    private final TextureManager textures = new TextureManager();

    public static Minecraft getInstance() { return INSTANCE; }

    /** In process, as in single player: an open pause screen pauses the game. */
    public boolean isPaused() { return gui.screen() != null && gui.screen().isPauseScreen(); }

    public Window getWindow() { return window; }

    /** The player's connection, as in the game: none without a player. */
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }

    /** Runs the task at once; tasks submitted while one runs follow it. */
    public void execute(Runnable task) {
        tasks.add(task);
        if (runningTask) return;
        runningTask = true;
        try {
            for (Runnable next; (next = tasks.poll()) != null; ) next.run();
        } finally {
            runningTask = false;
        }
    }

    public InputType getLastInputType() { return lastInputType; }

    public void setLastInputType(InputType type) { lastInputType = type; }

    public boolean isGameLoadFinished() { return true; }

    public void stop() {}

    public ResourceManager getResourceManager() { return resources; }

    public TextureManager getTextureManager() { return textures; }
}
