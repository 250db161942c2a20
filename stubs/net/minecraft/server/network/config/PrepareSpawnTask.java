// Stand-in for Minecraft's net.minecraft.server.network.config.PrepareSpawnTask: only the members better_claim calls.
package net.minecraft.server.network.config;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

public class PrepareSpawnTask {
    public void start(Consumer<Packet<?>> connection) {}
}
