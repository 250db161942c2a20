// Stand-in for Minecraft's net.minecraft.client.InputType: how the player last moved the focus.
package net.minecraft.client;

public enum InputType {
    NONE, MOUSE, KEYBOARD_ARROW, KEYBOARD_TAB;

    public boolean isKeyboard() { return this == KEYBOARD_ARROW || this == KEYBOARD_TAB; }
}
