// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only the members better_claim calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    private final Level shown;

    /** The chunks of the level the server sends, as the chunk packets bring them: the in-process client has them all. */
    public ClientChunkCache(Level shown) { this.shown = shown; }

    public LevelChunk getChunk(int x, int z, boolean load) { return new LevelChunk(shown, new ChunkPos(x, z)); }
}
