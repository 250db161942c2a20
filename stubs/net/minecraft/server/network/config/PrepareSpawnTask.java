// Stand-in for Minecraft's net.minecraft.server.network.config.PrepareSpawnTask: only the members better_claim calls.
package net.minecraft.server.network.config;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.phys.Vec3;

public class PrepareSpawnTask {
    private final MinecraftServer server;
    private final NameAndId nameAndId;
    private Preparing state;
    private Ready ready;

    public PrepareSpawnTask(MinecraftServer server, NameAndId nameAndId) {
        this.server = server;
        this.nameAndId = nameAndId;
    }

    /** Starts finding the spawn point (the overworld's origin, at once in the stand-in). */
    public void start(Consumer<Packet<?>> connection) {
        state = new Preparing(server.overworld(), CompletableFuture.completedFuture(new Vec3(0.5, 64, 0.5)));
    }

    /** True once the spawn is prepared. */
    public boolean tick() {
        if (ready == null && state != null) ready = state.tick();
        return ready != null;
    }

    public void close() { state = null; }

    public record Ready(ServerLevel spawnLevel, Vec3 spawnPosition) {}

    final class Preparing {
        private final ServerLevel spawnLevel;
        private final CompletableFuture<Vec3> spawnPosition;
        private CompletableFuture<?> chunkLoadFuture;

        Preparing(ServerLevel spawnLevel, CompletableFuture<Vec3> spawnPosition) {
            this.spawnLevel = spawnLevel;
            this.spawnPosition = spawnPosition;
        }

        /** Ready once the spawn position and the chunks around it are loaded; they load during the tick after it starts. */
        public Ready tick() {
            if (chunkLoadFuture == null) {
                chunkLoadFuture = spawnPosition.thenApply(ignored -> null);
                return null;
            }
            return spawnPosition.isDone() && chunkLoadFuture.isDone() ? new Ready(spawnLevel, spawnPosition.join()) : null;
        }
    }
}
