// Stand-in for Blaze3D's InputConstants: the key codes of 26.x input (scancodes: the map key U is 24).
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_U = 24, KEY_ENTER = 40, KEY_ESCAPE = 41, KEY_BACKSPACE = 42, KEY_TAB = 43,
            KEY_HOME = 74, KEY_DELETE = 76, KEY_END = 77, KEY_RIGHT = 79, KEY_LEFT = 80;

    private InputConstants() {}
}
