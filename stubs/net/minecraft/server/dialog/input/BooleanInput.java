// Stand-in for Minecraft's net.minecraft.server.dialog.input.BooleanInput: only the members better_claim calls.
package net.minecraft.server.dialog.input;

import net.minecraft.network.chat.Component;

public record BooleanInput(Component label, boolean initial, String onTrue, String onFalse) implements InputControl {
}
