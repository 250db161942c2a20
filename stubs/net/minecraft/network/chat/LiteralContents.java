// Stand-in for Minecraft's literal text contents (PlainTextContents), used by Component.literal.
package net.minecraft.network.chat;

record LiteralContents(String text) implements ComponentContents {}
