// Stand-in for Minecraft's net.minecraft.server.dialog.Input: only the members better_claim calls.
package net.minecraft.server.dialog;

import net.minecraft.server.dialog.input.InputControl;

public record Input(String key, InputControl control) {
}
