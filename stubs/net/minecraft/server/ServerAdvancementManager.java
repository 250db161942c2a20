// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: better_claim only names the type.
package net.minecraft.server;

public class ServerAdvancementManager {
}
