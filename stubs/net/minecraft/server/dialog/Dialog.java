// Stand-in for Minecraft's net.minecraft.server.dialog.Dialog: only the members better_claim calls.
package net.minecraft.server.dialog;

public interface Dialog {
}
