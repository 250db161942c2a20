// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: an immutable byte value.
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
}
