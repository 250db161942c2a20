// Stand-in for Minecraft's net.minecraft.nbt.LongTag: an immutable long value.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
}
