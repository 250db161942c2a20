// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: the chunk batches sent to a joining player
// (the stand-in sends no chunks; it counts the batches).
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

public class PlayerChunkSender {
    private int batches;

    public void sendNextChunks(ServerPlayer player) { batches++; }

    public int batchesSent() { return batches; }
}
