// Stand-in for Minecraft's net.minecraft.core.Holder: only the members better_claim calls.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(ResourceKey<T> key) { return false; }

    static <T> Holder<T> direct(T value) { return () -> value; }

    class Reference<T> implements Holder<T> {
        private final T value;
        private Set<TagKey<T>> tags = Set.of();

        public Reference(T value) { this.value = value; }

        @Override
        public T value() { return value; }

        public boolean areComponentsBound() { return true; }

        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    }
}
