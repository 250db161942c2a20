// Stand-in for Minecraft's net.minecraft.advancements.triggers.RecipeUnlockedTrigger: only the members better_claim calls.
package net.minecraft.advancements.triggers;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.Recipe;

public class RecipeUnlockedTrigger extends SimpleCriterionTrigger<RecipeUnlockedTrigger.TriggerInstance> {
    /** A recipe was unlocked; a condition holds when its recipes include it. */
    public void trigger(ServerPlayer player, RecipeHolder<?> recipe) {
        trigger(player, instance -> {
            for (Holder<Recipe<?>> candidate : instance.recipes()) if (candidate.is(recipe.id())) return true;
            return false;
        });
    }

    public record TriggerInstance(HolderSet<Recipe<?>> recipes) {
    }
}
