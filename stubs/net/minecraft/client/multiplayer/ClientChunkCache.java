// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientChunkCache: only the members better_claim calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {
    /** The stand-in client receives no chunks, so none is ever loaded. */
    public LevelChunk getChunk(int x, int z, boolean load) { return null; }
}
