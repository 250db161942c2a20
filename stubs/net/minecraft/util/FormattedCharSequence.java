// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: only the members better_claim calls.
package net.minecraft.util;

/** Text laid out for drawing; the stand-in's toString() gives the plain text. */
public interface FormattedCharSequence {}
