// Stand-in for Minecraft's net.minecraft.world.inventory.CrafterMenu: a menu on a crafter.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.CrafterBlockEntity;

public class CrafterMenu extends AbstractContainerMenu {
    private final CrafterBlockEntity container;

    public CrafterMenu(int containerId, CrafterBlockEntity container) {
        // Adds no slots, unlike Minecraft's crafter menu.
        super(containerId);
        this.container = container;
    }

    public CrafterBlockEntity getContainer() { return container; }
}
