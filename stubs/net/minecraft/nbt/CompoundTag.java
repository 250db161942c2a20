// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: only the members better_claim calls.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.RecordBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class CompoundTag implements Tag {
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        public <T> DataResult<T> encode(CompoundTag tag, DynamicOps<T> ops, T prefix) {
            RecordBuilder<T> out = ops.mapBuilder();
            tag.tags.forEach((key, value) -> out.add(key, NbtOps.convert(ops, value)));
            return out.build(prefix);
        }

        public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, T input) {
            return NbtOps.toTag(ops, input) instanceof CompoundTag tag ? DataResult.success(tag)
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    /**
     * Keeps insertion order, unlike the game's CompoundTag, whose map is a HashMap with no fixed
     * key order.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    public Tag put(String key, Tag value) {
        return tags.put(key, Objects.requireNonNull(value));
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public java.util.Set<String> keySet() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public <T> void store(String key, Codec<T> codec, DynamicOps<Tag> ops, T value) {
        put(key, codec.encodeStart(ops, value).getOrThrow());
    }

    /** The value under the key read through the codec; empty when it is missing or unreadable. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = get(key);
        return tag == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, tag).result();
    }

    /** The size of this compound's binary payload. */
    public int sizeInBytes() {
        // Counts the bytes of the written payload, whereas the game's CompoundTag estimates
        // in-memory size from fixed per-entry costs, so the two numbers differ.
        DataOutputStream out = new DataOutputStream(OutputStream.nullOutputStream());
        try {
            NbtIo.writePayload(out, this);
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return out.size();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, value) -> copy.tags.put(key, value.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tags.equals(tag.tags);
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
