/*
 * Wraps the lookup of a player's listener map inside the simple criterion trigger so that only
 * listeners relevant to the current event are tested. The trigger itself is asked, through the
 * context interfaces, for the stack that changed or the recipe involved. When the returned map is
 * one of the indexed map types, that index's narrowed set replaces the full map.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.performance.InventoryCriterionContext;
import dev.telreren.performance.InventoryCriterionMap;
import dev.telreren.performance.RecipeCriterionContext;
import dev.telreren.performance.RecipeCriterionMap;

import java.util.Map;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SimpleCriterionTrigger.class)
abstract class InventoryCriterionSelectionMixin {
    // Narrows the listeners checked to those indexed for the current item or recipe.
    @WrapOperation(method = "trigger", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/PlayerAdvancements;getTriggerMapForType(Lnet/minecraft/advancements/triggers/CriterionTrigger;)Ljava/util/Map;"))
    private Map<?, ?> telreRen$candidates(PlayerAdvancements advancements, CriterionTrigger<?> type, Operation<Map<?, ?>> original) {
        Map<?, ?> map = original.call(advancements, type);
        if (this instanceof InventoryCriterionContext context && map instanceof InventoryCriterionMap index) {
            ItemStack changed = context.telreRen$changedStack();
            // A null stack skips narrowing here, while an empty stack is looked up in the index
            // under a null item rather than under the empty stack's item.
            if (changed != null) return index.forItem(changed.isEmpty() ? null : changed.getItem());
        }
        // Reached only when the inventory branch did not return, so a trigger with a set changed
        // stack and an inventory index never consults the recipe index.
        if (this instanceof RecipeCriterionContext context && map instanceof RecipeCriterionMap index) {
            ResourceKey<Recipe<?>> recipe = context.telreRen$recipe();
            if (recipe != null) return index.candidates(recipe);
        }
        // Falls back to the full map when the trigger carries no context, the map is not indexed,
        // or the context value is null.
        return map;
    }
}
