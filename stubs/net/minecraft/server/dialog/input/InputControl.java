// Stand-in for Minecraft's net.minecraft.server.dialog.input.InputControl: only the members better_claim calls.
package net.minecraft.server.dialog.input;

public interface InputControl {
}
