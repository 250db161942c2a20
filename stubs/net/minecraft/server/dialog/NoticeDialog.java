// Stand-in for Minecraft's net.minecraft.server.dialog.NoticeDialog: only the members better_claim calls.
package net.minecraft.server.dialog;

public record NoticeDialog(CommonDialogData common, ActionButton action) implements Dialog {
}
