// Stand-in for Minecraft's net.minecraft.core.Registry: values by id, both ways.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> ids = new HashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // A duplicate id overwrites here; Minecraft's registry rejects it with an exception.
        registry.byId.put(id, value);
        registry.ids.put(value, id);
        return value;
    }

    public boolean containsKey(Identifier id) { return byId.containsKey(id); }

    public T getValue(Identifier id) { return byId.get(id); }

    public Identifier getKey(T value) { return ids.get(value); }
}
