// Stand-in for Minecraft's net.minecraft.network.chat.FontDescription: only the members better_claim calls.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {}
}
