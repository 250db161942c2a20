// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots, 4 armour slots, then the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetPlayerInventoryPacket;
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

    // Nothing changes the selection in the stand-in: the first hotbar slot stays selected.
    public int getSelectedSlot() { return 0; }

    public void clearContent() { Arrays.fill(items, ItemStack.EMPTY); }

    /** Moves the stack into matching stacks, then empty main slots; the stack keeps what did not fit. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
                ItemStack held = items[slot];
                if (pass == 0 ? held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack) : !held.isEmpty()) continue;
                if (held.isEmpty()) { items[slot] = held = stack.copyWithCount(0); }
                int moved = Math.min(stack.getCount(), Math.min(getMaxStackSize(), stack.getMaxStackSize()) - held.getCount());
                held.grow(moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    public void setChanged() {}

    public Packet<?> createInventoryUpdatePacket(int slot) { return new ClientboundSetPlayerInventoryPacket(slot, getItem(slot).copy()); }
}
