// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only the members better_claim calls.
package net.minecraft.server;

import java.util.function.BooleanSupplier;

public class MinecraftServer {
    private int tickCount;

    public int getTickCount() { return tickCount; }

    public void tickServer(BooleanSupplier hasTimeLeft) { tickCount++; }
}
