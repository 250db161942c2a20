// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: better_claim only passes it on.
package net.minecraft.commands;

public interface CommandBuildContext {
}
