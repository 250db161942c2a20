/*
 * When the inventory criteria option is on, this wraps the computeIfAbsent call that
 * PlayerAdvancements uses to build its per-trigger listener maps. The inventory-changed trigger
 * then gets an InventoryCriterionMap and the recipe-unlocked trigger gets a RecipeCriterionMap in
 * place of the vanilla factory's map. Every other trigger type, and every type while the option is
 * off, keeps the vanilla factory.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionMap;
import dev.telreren.performance.RecipeCriterionMap;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.advancements.triggers.CriteriaTriggers;
import net.minecraft.server.PlayerAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PlayerAdvancements.class)
abstract class InventoryCriterionIndexMixin {
    // Swaps in indexed listener maps for the inventory and recipe triggers.
    @WrapOperation(method = "getOrCreateTriggerMapForType", at = @At(value = "INVOKE", target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;"))
    private Object telreRen$index(Map<Object, Object> maps, Object type, Function<Object, Object> factory, Operation<Object> original) {
        if (!TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) return original.call(maps, type, factory);
        // Only the factory is replaced, and computeIfAbsent still runs, so a map already stored
        // for this type is returned unchanged and the indexed map is built only the first time the
        // type is looked up.
        if (type == CriteriaTriggers.INVENTORY_CHANGED) return original.call(maps, type, (Function<Object, Object>) ignored -> new InventoryCriterionMap());
        if (type == CriteriaTriggers.RECIPE_UNLOCKED) return original.call(maps, type, (Function<Object, Object>) ignored -> new RecipeCriterionMap());
        return original.call(maps, type, factory);
    }
}
