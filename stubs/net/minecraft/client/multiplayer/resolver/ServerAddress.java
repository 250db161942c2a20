// Stand-in for Minecraft's net.minecraft.client.multiplayer.resolver.ServerAddress: nothing connects in the stand-in,
// so the address is not parsed.
package net.minecraft.client.multiplayer.resolver;

public class ServerAddress {
    public static ServerAddress parseString(String address) { return new ServerAddress(); }
}
