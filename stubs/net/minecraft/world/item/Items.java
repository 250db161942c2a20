// Stand-in for Minecraft's net.minecraft.world.item.Items: the items better_claim names, registered by id.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    /**
     * A plain item here; the game's air item is tied to the air block.
     */
    public static final Item AIR = register("air");
    public static final Item EMERALD = register("emerald");
    public static final Item BONE = register("bone");
    public static final Item CHORUS_FRUIT = register("chorus_fruit");
    public static final Item DIAMOND = register("diamond");
    public static final Item COBBLESTONE = register("cobblestone");
    public static final Item NAME_TAG = register("name_tag");
    public static final Item SADDLE = register("saddle");
    public static final Item SHEARS = register("shears");

    private static Item register(String path) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), new Item("item.minecraft." + path));
    }
}
