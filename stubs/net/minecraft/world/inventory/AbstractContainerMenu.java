// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, the carried stack and the click
// steps better_claim hooks (a click only picks up, drops or swaps here).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    protected final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    public Slot getSlot(int index) { return slots.get(index); }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    public boolean stillValid(Player player) { return true; }

    public boolean clickMenuButton(Player player, int id) { return false; }

    public void broadcastChanges() {}

    public void broadcastFullState() {}

    /** Closed: the carried stack goes back to the player or is dropped. */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }

    protected void clearContainer(Player player, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.removeItemNoUpdate(slot);
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    public void clicked(int slot, int button, ContainerInput input, Player player) { doClick(slot, button, input, player); }

    /**
     * Pickup swaps whole stacks here, ignoring the button and never merging like items, unlike the
     * game.
     */
    private void doClick(int slot, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        if (slot == -999 && input == ContainerInput.PICKUP && !carried.isEmpty()) {
            player.drop(carried, true);
            carried = ItemStack.EMPTY;
        } else if (input == ContainerInput.SWAP && slot >= 0 && slot < slots.size()) {
            ItemStack moved = slots.get(slot).getItem();
            slots.get(slot).set(inventory.getItem(button));
            inventory.setItem(button, ItemStack.EMPTY);
            // The game puts the slot's stack into the slot numbered by button; here it goes
            // through add, so it may land in any main slot or be dropped.
            if (!inventory.add(moved)) player.drop(moved, true);
        } else if (input == ContainerInput.THROW && slot >= 0 && slot < slots.size()) {
            player.drop(slots.get(slot).getItem(), true);
            slots.get(slot).set(ItemStack.EMPTY);
        } else if (input == ContainerInput.PICKUP && slot >= 0 && slot < slots.size()) {
            ItemStack held = slots.get(slot).getItem();
            slots.get(slot).set(carried);
            carried = held;
        }
    }
}
