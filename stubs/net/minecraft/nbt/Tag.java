// Stand-in for Minecraft's net.minecraft.nbt.Tag: the NBT value types the stand-in reads and writes.
package net.minecraft.nbt;

public sealed interface Tag permits EndTag, ByteTag, IntTag, LongTag, DoubleTag, StringTag, ListTag, CompoundTag {
    default Tag copy() {
        return this;
    }
}
