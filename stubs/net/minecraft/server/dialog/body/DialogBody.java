// Stand-in for Minecraft's net.minecraft.server.dialog.body.DialogBody: only the members better_claim calls.
package net.minecraft.server.dialog.body;

public interface DialogBody {
}
