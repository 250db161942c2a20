// Stand-in for Minecraft's net.minecraft.server.network.FilteredText: a line as typed.
package net.minecraft.server.network;

public record FilteredText(String raw) {
}
