/*
 * Exposes, through a thread-local, the key of the recipe whose unlock is currently being
 * triggered, so code running inside the trigger can read it. The wrapper sets the key only when
 * the inventory-criteria option is on and clears it otherwise.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.RecipeCriterionContext;

import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(RecipeUnlockedTrigger.class)
abstract class RecipeCriterionContextMixin implements RecipeCriterionContext {
    /**
     * Per thread, so triggers running on different threads never see each other's key.
     */
    @Unique private final ThreadLocal<ResourceKey<Recipe<?>>> telreRen$recipe = new ThreadLocal<>();

    @Override
    public ResourceKey<Recipe<?>> telreRen$recipe() {
        return telreRen$recipe.get();
    }

    @WrapMethod(method = "trigger(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/world/item/crafting/RecipeHolder;)V")
    private void telreRen$context(ServerPlayer player, RecipeHolder<?> recipe,
                                     Operation<Void> original) {
        // The outer value is saved so that nested triggers restore it on the way out.
        ResourceKey<Recipe<?>> previous = telreRen$recipe.get();
        if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
            telreRen$recipe.set(recipe.id());
        } else {
            telreRen$recipe.remove();
        }
        try {
            original.call(player, recipe);
        } finally {
            // The finally block restores the previous key even if the trigger throws. A null
            // previous value means the slot is cleared instead of holding null.
            if (previous == null) telreRen$recipe.remove();
            else telreRen$recipe.set(previous);
        }
    }
}
