// Stand-in for Minecraft's net.minecraft.ChatFormatting: only the members better_claim calls.
package net.minecraft;

public enum ChatFormatting {
    BOLD(null), GRAY(0xAAAAAA), GREEN(0x55FF55), RED(0xFF5555);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    /** The text colour (RGB), or null for a format that is not a colour. */
    public Integer getColor() { return color; }
}
