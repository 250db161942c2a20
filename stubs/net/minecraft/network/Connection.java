// Stand-in for Minecraft's net.minecraft.network.Connection: open until disconnected.
package net.minecraft.network;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Connection {
    private boolean connected = true;
    /** The payload channels the client declared while it configured; a vanilla client declares none. */
    public final Set<Identifier> channels = new HashSet<>();

    public boolean isConnected() { return connected; }

    public void disconnect(Component reason) { connected = false; }
}
