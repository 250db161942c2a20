// Stand-in for Minecraft's net.minecraft.core.Holder: only the members better_claim calls.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(ResourceKey<T> key) { return false; }

    default boolean is(TagKey<T> tag) { return false; }

    static <T> Holder<T> direct(T value) { return () -> value; }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /**
         * Tags stay empty here, so is(TagKey) is always false; Minecraft binds tags to references
         * when tags load.
         */
        private Set<TagKey<T>> tags = Set.of();

        public Reference(T value) { this(null, value); }

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T value() { return value; }

        public boolean areComponentsBound() { return true; }

        // Keys are interned, so the same key is the same object.
        @Override
        public boolean is(ResourceKey<T> key) { return key == this.key; }

        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
    }
}
