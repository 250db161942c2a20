// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: one stack of a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    private ItemStack item = ItemStack.EMPTY;

    public ItemStack getItem() { return item; }

    public void set(ItemStack stack) { item = stack; }
}
