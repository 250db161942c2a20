// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents: only the members better_claim calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** A translation key, an optional fallback text and the format arguments. */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }
}
