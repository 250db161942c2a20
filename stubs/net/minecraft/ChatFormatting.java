// Stand-in for Minecraft's net.minecraft.ChatFormatting: only the members better_claim calls.
package net.minecraft;

public enum ChatFormatting { BOLD }
