// Stand-in for Minecraft's net.minecraft.network.chat.Style: only the members better_claim calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style; every change returns a new style. */
public final class Style {
    static final Style EMPTY = new Style(null, false, null);
    private final Integer color;
    private final boolean bold;
    private final FontDescription font;

    private Style(Integer color, boolean bold, FontDescription font) { this.color = color; this.bold = bold; this.font = font; }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, font); }
    public Style withFont(FontDescription font) { return new Style(color, bold, font); }
    Style applyFormat(ChatFormatting format) { return format == ChatFormatting.BOLD ? new Style(color, true, font) : this; }
}
