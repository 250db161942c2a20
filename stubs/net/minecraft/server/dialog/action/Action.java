// Stand-in for Minecraft's net.minecraft.server.dialog.action.Action: only the members better_claim calls.
package net.minecraft.server.dialog.action;

public interface Action {
}
