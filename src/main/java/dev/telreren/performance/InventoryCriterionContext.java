package dev.telreren.performance;

import net.minecraft.world.item.ItemStack;

/** Carries the changed stack into inventory advancement evaluation. */
public interface InventoryCriterionContext {
    /**
     * The changed stack that the inventory advancement evaluation works from.
     */
    ItemStack telreRen$changedStack();
}
