// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: better_claim only names the type.
package net.minecraft.server.network;

public class PlayerChunkSender {
}
