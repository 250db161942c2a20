// Stand-in for Minecraft's net.minecraft.nbt.EndTag: the empty tag (NbtOps.empty()).
package net.minecraft.nbt;

public enum EndTag implements Tag {
    INSTANCE
}
