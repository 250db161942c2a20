// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: only the members better_claim calls.
package net.minecraft.client.input;

/** A key press; key codes are InputConstants.KEY_*. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
