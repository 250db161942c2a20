// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: the part of a tick gone by at a frame.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);
}
