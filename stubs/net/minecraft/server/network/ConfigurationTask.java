// Stand-in for Minecraft's net.minecraft.server.network.ConfigurationTask: a step of the configuration phase.
package net.minecraft.server.network;

public interface ConfigurationTask {
    record Type() {}
}
