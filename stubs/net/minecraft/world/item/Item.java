// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with its registry holder.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public class Item {
    private final Holder.Reference<Item> holder = new Holder.Reference<>(this);
    private final String descriptionId;

    public Item(String descriptionId) { this.descriptionId = descriptionId; }

    public Holder.Reference<Item> builtInRegistryHolder() { return holder; }

    public DataComponentMap components() { return DataComponentMap.EMPTY; }

    public String getDescriptionId() { return descriptionId; }

    // The stand-in's plain items do nothing when used on a block.
    public InteractionResult useOn(UseOnContext context) { return InteractionResult.PASS; }
}
