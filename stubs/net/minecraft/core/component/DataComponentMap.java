// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: items carry no components here.
package net.minecraft.core.component;

public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() { };

    default <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { return fallback; }
}
