// Stand-in for Minecraft's net.minecraft.world.Container: numbered item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    ItemStack removeItemNoUpdate(int slot);
}
