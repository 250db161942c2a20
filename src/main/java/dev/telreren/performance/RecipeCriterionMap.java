/*
 * Gives the superclass a test that excludes a recipe criterion only when its recipe set is a
 * direct list lacking the unlocked recipe key.
 */
package dev.telreren.performance;

import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.item.crafting.Recipe;

/** Recipe criteria keyed by recipe key; criteria without a direct recipe list are always retained. */
public final class RecipeCriterionMap extends CandidateMap<PlayerAdvancements.TriggerInstanceKey, RecipeUnlockedTrigger.TriggerInstance, ResourceKey<Recipe<?>>> {
    public RecipeCriterionMap() { super(16, RecipeCriterionMap::possible); }

    private static boolean possible(RecipeUnlockedTrigger.TriggerInstance condition, ResourceKey<Recipe<?>> recipe) {
        HolderSet<Recipe<?>> recipes = condition.recipes();
        // A named tag set is kept, while a direct list of two recipes without the key returns
        // false.
        if (!(recipes instanceof HolderSet.Direct<Recipe<?>> direct)) return true;
        for (Holder<Recipe<?>> candidate : direct) if (candidate.is(recipe)) return true;
        return false;
    }
}
