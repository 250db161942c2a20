// Stand-in for Minecraft's net.minecraft.advancements.triggers.RecipeUnlockedTrigger: only the members better_claim calls.
package net.minecraft.advancements.triggers;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.crafting.Recipe;

public class RecipeUnlockedTrigger extends SimpleCriterionTrigger<RecipeUnlockedTrigger.TriggerInstance> {
    public record TriggerInstance(HolderSet<Recipe<?>> recipes) {
    }
}
