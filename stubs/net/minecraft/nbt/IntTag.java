// Stand-in for Minecraft's net.minecraft.nbt.IntTag: an immutable int value.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
}
