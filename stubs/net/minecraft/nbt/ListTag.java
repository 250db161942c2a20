// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an immutable list of tags (built by NbtOps and NbtIo).
package net.minecraft.nbt;

import java.util.List;

public final class ListTag implements Tag {
    final List<Tag> tags;

    ListTag(List<Tag> tags) {
        this.tags = List.copyOf(tags);
    }

    @Override
    public ListTag copy() {
        return new ListTag(tags.stream().map(Tag::copy).toList());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && tags.equals(list.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.toString();
    }
}
