// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only the members better_claim calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProgressListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.portal.PortalForcer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.phys.Vec3;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    public static final BlockPos END_SPAWN_POINT = new BlockPos(100, 50, 0);
    private SavedDataStorage dataStorage;
    private PortalForcer portalForcer;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** The overworld keeps its saved data in world/data, other levels in world/dimensions/<namespace>/<path>/data. */
    public SavedDataStorage getDataStorage() {
        if (dataStorage == null) {
            Path root = server.getWorldPath(LevelResource.ROOT);
            Identifier id = dimension().identifier();
            Path folder = dimension() == Level.OVERWORLD ? root.resolve("data")
                    : root.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath()).resolve("data");
            dataStorage = new SavedDataStorage(folder, server.registryAccess());
        }
        return dataStorage;
    }

    /**
     * The progress listener is ignored here, unlike the game, which reports save progress through
     * it.
     */
    public void save(ProgressListener progress, boolean flush, boolean noSave) {
        if (noSave) return;
        chunkSource.save(flush);
        getDataStorage().scheduleSave();
    }

    public void tick(BooleanSupplier hasTimeLeft) { chunkSource.tick(hasTimeLeft, true); }

    public PortalForcer getPortalForcer() {
        if (portalForcer == null) portalForcer = new PortalForcer(this);
        return portalForcer;
    }

    /**
     * This stub only calls the entity's tick. The game's version also advances tickCount, stores
     * the old position and rotation, and ticks the entity's passengers.
     */
    public void tickNonPassenger(Entity entity) { entity.tick(); }

    /** An explosion at the position that removes the blocks within the radius. */
    public void explode(Entity source, double x, double y, double z, float radius) {
        new ServerExplosion(this, source, new Vec3(x, y, z), radius).explode();
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    // Entities are loaded in the chunks that a ticket reaches.
    public boolean areEntitiesLoaded(long chunkPos) { return chunkSource.getTicketStorage().reaches(chunkPos); }
}
