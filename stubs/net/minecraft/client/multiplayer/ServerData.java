// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a server list entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public ServerData(String name, String ip, Type type) {}

    public enum Type { OTHER }
}
