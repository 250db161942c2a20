// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only the members better_claim calls.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {}
}
