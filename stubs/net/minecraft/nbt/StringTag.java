// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an immutable String value.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
}
