// Stand-in for Minecraft's net.minecraft.tags.ItemTags: only the tags better_claim names.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class ItemTags {
    public static final TagKey<Item> PARROT_FOOD = new TagKey<>(Identifier.withDefaultNamespace("parrot_food"));
    public static final TagKey<Item> CAT_FOOD = new TagKey<>(Identifier.withDefaultNamespace("cat_food"));
    public static final TagKey<Item> NAUTILUS_TAMING_ITEMS = new TagKey<>(Identifier.withDefaultNamespace("nautilus_taming_items"));
}
