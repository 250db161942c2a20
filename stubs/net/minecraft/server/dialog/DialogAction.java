// Stand-in for Minecraft's net.minecraft.server.dialog.DialogAction: only the members better_claim calls.
package net.minecraft.server.dialog;

public enum DialogAction {
    CLOSE
}
