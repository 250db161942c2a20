package dev.telreren.performance;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

/** Carries the recipe key into PlayerAdvancements evaluation. */
public interface RecipeCriterionContext {
    /**
     * Key of the recipe that PlayerAdvancements criteria are evaluated against.
     */
    ResourceKey<Recipe<?>> telreRen$recipe();
}
