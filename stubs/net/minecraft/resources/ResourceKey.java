// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: only the members better_claim calls.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;

/** A registry id plus a value id; interned, so keys compare with ==. */
public final class ResourceKey<T> {
    /**
     * This map holds every key strongly, so no key is ever freed; the game interns keys with weak
     * references.
     */
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private final Identifier registry;
    private final Identifier identifier;

    private ResourceKey(Identifier registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(Identifier registry, Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + " " + identifier, ignored -> new ResourceKey<>(registry, identifier));
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) {
        return intern(registry.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return intern(Identifier.withDefaultNamespace("root"), identifier);
    }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
