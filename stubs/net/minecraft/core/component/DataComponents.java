// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only the components better_claim reads.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;

public final class DataComponents {
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>() { };
    public static final DataComponentType<Object> BLOCK_TRANSFORMER = new DataComponentType<>() { };
}
