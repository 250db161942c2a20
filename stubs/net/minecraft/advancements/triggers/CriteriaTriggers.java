// Stand-in for Minecraft's net.minecraft.advancements.triggers.CriteriaTriggers: only the triggers better_claim names.
package net.minecraft.advancements.triggers;

public final class CriteriaTriggers {
    public static final InventoryChangeTrigger INVENTORY_CHANGED = new InventoryChangeTrigger();
    public static final RecipeUnlockedTrigger RECIPE_UNLOCKED = new RecipeUnlockedTrigger();
}
