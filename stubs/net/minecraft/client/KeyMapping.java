// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named key that counts its presses.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final int key;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.key = key;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press of the key (InputConstants.KEY_*) counts a click on every registered mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) if (mapping.key == key) mapping.clickCount++;
    }

    public record Category(Identifier id) {}
}
