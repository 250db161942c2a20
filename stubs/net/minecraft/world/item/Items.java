// Stand-in for Minecraft's net.minecraft.world.item.Items: the items better_claim names, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item EMERALD = register("emerald");

    private Items() {
    }

    private static Item register(String path) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), new Item("item.minecraft." + path));
    }
}
