// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a server level.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource;

    /** The level that the server sends: its dimension and its chunks. */
    public ClientLevel(Level shown) {
        super(shown.dimension());
        chunkSource = new ClientChunkCache(shown);
    }

    public Iterable<Entity> entitiesForRendering() { return List.of(); }

    public ClientChunkCache getChunkSource() { return chunkSource; }
}
