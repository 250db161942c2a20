// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion: text that replaces input[start, end).
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, int end, String text) {
    public String getText() { return text; }

    /** The input with this suggestion applied. */
    public String apply(String input) { return input.substring(0, start) + text + input.substring(Math.min(end, input.length())); }
}
