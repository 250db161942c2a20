// Stand-in for Minecraft's net.minecraft.server.network.FilteredText: better_claim only names the type.
package net.minecraft.server.network;

public class FilteredText {
}
