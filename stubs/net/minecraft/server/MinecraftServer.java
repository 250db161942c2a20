// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members better_claim calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Path worldPath;
    private final PlayerList playerList = new PlayerList();
    private ServerLevel overworld;
    private int tickCount;

    public MinecraftServer() { this(Path.of("world")); }

    public MinecraftServer(Path worldPath) { this.worldPath = worldPath; }

    public int getTickCount() { return tickCount; }

    public void tickServer(BooleanSupplier hasTimeLeft) { tickCount++; }

    // The thread that made the server stands for its server thread.
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isSingleplayer() { return false; }

    public ServerLevel overworld() {
        if (overworld == null) overworld = new ServerLevel(this);
        return overworld;
    }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }

    public PlayerList getPlayerList() { return playerList; }
}
