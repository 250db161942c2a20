// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public Iterable<Entity> entitiesForRendering() { return List.of(); }

    public ClientChunkCache getChunkSource() { return chunkSource; }
}
