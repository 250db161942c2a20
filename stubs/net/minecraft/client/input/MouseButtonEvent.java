// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonEvent: only the members better_claim calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
