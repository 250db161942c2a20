// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: only the members better_claim calls.
package net.minecraft.network.chat;

/** What a component node holds: literal text or a translation. */
public interface ComponentContents {}
