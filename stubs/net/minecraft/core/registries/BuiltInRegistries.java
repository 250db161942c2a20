// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the item registry.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();

    static {
        try {
            MethodHandles.lookup().ensureInitialized(Items.class); // Items register themselves when loaded.
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }

    private BuiltInRegistries() {
    }
}
