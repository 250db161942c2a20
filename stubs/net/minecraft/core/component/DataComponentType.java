// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: names a component.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
