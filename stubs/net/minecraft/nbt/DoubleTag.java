// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: an immutable double value.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
}
