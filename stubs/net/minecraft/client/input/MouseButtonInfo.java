// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: only the members better_claim calls.
package net.minecraft.client.input;

/** A mouse button and its modifier keys. Buttons count from 1: 1 primary, 2 middle, 3 secondary. */
public record MouseButtonInfo(int button, int modifiers) {
}
