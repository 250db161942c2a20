// Stand-in for Minecraft's net.minecraft.network.chat.Style: only the members better_claim calls.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style; every change returns a new style. */
public final class Style {
    static final Style EMPTY = new Style(null, false, null);
    private final Integer color;
    private final boolean bold;
    private final FontDescription font;
    private final boolean underlined;
    private final ClickEvent clickEvent;

    private Style(Integer color, boolean bold, FontDescription font) { this(color, bold, font, false, null); }

    private Style(Integer color, boolean bold, FontDescription font, boolean underlined, ClickEvent clickEvent) {
        this.color = color;
        this.bold = bold;
        this.font = font;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
    }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF, bold, font, underlined, clickEvent); }
    public Style withColor(ChatFormatting format) { return format.getColor() == null ? this : withColor(format.getColor()); }
    public Style withFont(FontDescription font) { return new Style(color, bold, font, underlined, clickEvent); }
    public Style withUnderlined(boolean underlined) { return new Style(color, bold, font, underlined, clickEvent); }
    public Style withClickEvent(ClickEvent clickEvent) { return new Style(color, bold, font, underlined, clickEvent); }
    public ClickEvent getClickEvent() { return clickEvent; }
    Style applyFormat(ChatFormatting format) {
        // Apart from bold, every format is handled only as a color; the game's Style also sets
        // italic, underline and the other flags, and resets on RESET.
        return format == ChatFormatting.BOLD ? new Style(color, true, font, underlined, clickEvent) : withColor(format);
    }
}
