// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: a registry whose unknown values have the default id.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public class DefaultedRegistry<T> extends Registry<T> {
    private final Identifier defaultKey;

    public DefaultedRegistry(Identifier defaultKey) { this.defaultKey = defaultKey; }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id != null ? id : defaultKey;
    }
}
