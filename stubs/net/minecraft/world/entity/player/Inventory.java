// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots, 4 armour slots, then the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private final ItemStack[] items = new ItemStack[41];

    public Inventory() { Arrays.fill(items, ItemStack.EMPTY); }

    public ItemStack getItem(int slot) { return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    // Takes up to count items out of the slot and returns them.
    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.copyWithCount(Math.min(count, stack.getCount()));
        stack.shrink(taken.getCount());
        if (stack.isEmpty()) items[slot] = ItemStack.EMPTY;
        return taken;
    }

    public int getMaxStackSize() { return 64; }

    public void setChanged() {}

    public Packet<?> createInventoryUpdatePacket(int slot) { return null; }
}
