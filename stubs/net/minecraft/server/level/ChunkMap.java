// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: better_claim only names the type.
package net.minecraft.server.level;

public class ChunkMap {
}
