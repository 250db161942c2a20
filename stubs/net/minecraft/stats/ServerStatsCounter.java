// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: better_claim only names the type.
package net.minecraft.stats;

public class ServerStatsCounter {
}
