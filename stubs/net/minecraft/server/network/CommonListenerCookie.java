// Stand-in for Minecraft's net.minecraft.server.network.CommonListenerCookie.
package net.minecraft.server.network;

public record CommonListenerCookie() {
}
