/*
 * When OPTIMIZE_INVENTORY_CRITERIA is on, replaces the per-player listener containers built in
 * method_792 with indexed sets. It also narrows the lookup in method_22510 to the subset that
 * matches the stack or recipe recorded by the context mixins. A class_2066 instance gets a
 * LegacyInventoryCriterionSet and a class_2119 instance gets a LegacyRecipeCriterionSet; any other
 * subclass keeps the original factory. If the option is off, or no context value is recorded, the
 * full container is returned as it was.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionContext;
import dev.telreren.performance.LegacyInventoryCriterionSet;
import dev.telreren.performance.LegacyRecipeCriterionSet;
import dev.telreren.performance.RecipeCriterionContext;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_1799;
import net.minecraft.class_2066;
import net.minecraft.class_2119;
import net.minecraft.class_2960;
import net.minecraft.class_4558;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(class_4558.class)
abstract class LegacyInventoryCriterionMixin {
	@WrapOperation(
			method = "method_792",
			at = @At(value = "INVOKE", target = "Ljava/util/Map;computeIfAbsent(Ljava/lang/Object;Ljava/util/function/Function;)Ljava/lang/Object;")
	)
	private Object telreRen$create(Map<Object, Object> players, Object player, Function<Object, Object> factory,
									  Operation<Object> original) {
		if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
			// The cast through Object is needed because the mixin class is not a subtype of
			// class_2066 at compile time.
			if ((Object)this instanceof class_2066)
				return original.call(players, player, (Function<Object, Object>) ignored -> new LegacyInventoryCriterionSet());
			if ((Object)this instanceof class_2119)
				return original.call(players, player, (Function<Object, Object>) ignored -> new LegacyRecipeCriterionSet());
		}
		return original.call(players, player, factory);
	}

	@WrapOperation(
			method = "method_22510",
			at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;")
	)
	private Object telreRen$select(Map<?, ?> players, Object player, Operation<Object> original) {
		Object listeners = original.call(players, player);
		// The original map lookup always runs first; only the filtering depends on the option.
		if (!TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) return listeners;
		// Only instances that also implement the context interface reach the filtered path, and
		// only when the map holds the replacement set created above.
		if (this instanceof InventoryCriterionContext inventoryContext
				&& listeners instanceof LegacyInventoryCriterionSet inventorySet) {
			class_1799 changed = inventoryContext.telreRen$changedStack();
			// An empty stack is looked up under null rather than under its item.
			if (changed != null)
				return inventorySet.forItem(changed.method_7960() ? null : changed.method_7909());
		}
		// The same pattern as above, applied to the recipe identifier recorded for class_2119.
		if (this instanceof RecipeCriterionContext recipeContext
				&& listeners instanceof LegacyRecipeCriterionSet recipeSet) {
			class_2960 recipe = recipeContext.telreRen$recipe();
			if (recipe != null)
				return recipeSet.candidates(recipe);
		}
		return listeners;
	}
}
