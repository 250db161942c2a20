// Stand-in for Minecraft's net.minecraft.network.Connection: open until disconnected.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
    private boolean connected = true;

    public boolean isConnected() { return connected; }

    public void disconnect(Component reason) { connected = false; }
}
