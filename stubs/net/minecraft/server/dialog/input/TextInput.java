// Stand-in for Minecraft's net.minecraft.server.dialog.input.TextInput: only the members better_claim calls.
package net.minecraft.server.dialog.input;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record TextInput(int width, Component label, boolean labelVisible, String initial, int maxLength,
        Optional<MultilineOptions> multiline) implements InputControl {
    public record MultilineOptions() {
    }
}
