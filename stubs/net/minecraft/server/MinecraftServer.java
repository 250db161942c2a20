// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members better_claim calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Path worldPath;
    private final PlayerList playerList;
    private ServerLevel overworld;
    private int tickCount;
    private final LinkedHashMap<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private Commands commands;
    private int ticksUntilAutosave = 6000;

    public MinecraftServer() { this(Path.of("world")); }

    public MinecraftServer(Path worldPath) {
        this.worldPath = worldPath;
        this.playerList = new PlayerList(new PlayerDataStorage(getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile()));
        this.storageSource = new LevelStorageSource.LevelStorageAccess(new LevelStorageSource.LevelDirectory(worldPath));
    }

    public int getTickCount() { return tickCount; }

    /** One tick: Fabric's START/END_SERVER_TICK around it, and an automatic save every 6000 ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        tickCount++;
        for (ServerLevel level : getAllLevels()) level.tick(hasTimeLeft);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.connection.tick();
        if (--ticksUntilAutosave <= 0) {
            ticksUntilAutosave = 6000;
            autoSave();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    public void autoSave() { saveEverything(true, false, false); }

    /** Saves players, then every level's saved data and the world metadata. */
    public boolean saveEverything(boolean silent, boolean flush, boolean force) {
        playerList.saveAll();
        return saveAllChunks(silent, flush, force);
    }

    public boolean saveAllChunks(boolean silent, boolean flush, boolean force) {
        for (ServerLevel level : getAllLevels()) level.save(null, flush, false);
        storageSource.saveDataTag(null, null);
        return true;
    }

    /** Fabric's SERVER_STOPPING, then the players leave and everything is saved, then SERVER_STOPPED. */
    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        playerList.removeAll();
        saveAllChunks(false, true, false);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** The overworld, nether and end exist; other keys have no level. */
    public ServerLevel getLevel(ResourceKey<Level> key) {
        if (key == Level.OVERWORLD) return overworld();
        if (key != Level.NETHER && key != Level.END) return null;
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public Iterable<ServerLevel> getAllLevels() {
        overworld();
        getLevel(Level.NETHER);
        getLevel(Level.END);
        return levels.values();
    }

    /** Built on first use, which fires Fabric's CommandRegistrationCallback. */
    public Commands getCommands() {
        if (commands == null) commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {});
        return commands;
    }

    /** Operators have level 4, everyone else none. */
    public PermissionSet getProfilePermissions(NameAndId player) {
        return playerList.isOp(player) ? PermissionSet.forLevel(4) : PermissionSet.NO_PERMISSIONS;
    }

    // The thread that made the server stands for its server thread.
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    public boolean isSingleplayer() { return false; }

    // The stand-in runs its server on one thread, so a task runs at once, as the game does on that thread.
    public void execute(Runnable task) { task.run(); }

    public ServerLevel overworld() {
        if (overworld == null) levels.putFirst(Level.OVERWORLD, overworld = new ServerLevel(this));
        return overworld;
    }

    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.id()).normalize(); }

    public PlayerList getPlayerList() { return playerList; }
}
