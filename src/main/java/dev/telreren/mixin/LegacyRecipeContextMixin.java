/*
 * Mirrors the inventory context mixin for recipes. While method_9107 runs with
 * OPTIMIZE_INVENTORY_CRITERIA on, the recipe's comp_1932 identifier is held in a thread-local, and
 * telreRen$recipe exposes it to the criterion lookup. The earlier value is restored in finally, so
 * a nested call cannot leave its identifier behind or erase an outer one.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.RecipeCriterionContext;

import net.minecraft.class_2119;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8786;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_2119.class)
abstract class LegacyRecipeContextMixin implements RecipeCriterionContext {
	@Unique
	private final ThreadLocal<class_2960> telreRen$recipe = new ThreadLocal<>();

	@Override
	public class_2960 telreRen$recipe() {
		return this.telreRen$recipe.get();
	}

	@WrapMethod(method = "method_9107")
	private void telreRen$context(class_3222 player, class_8786<?> recipe, Operation<Void> original) {
		class_2960 previous = this.telreRen$recipe.get();
		if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
			this.telreRen$recipe.set(recipe.comp_1932());
		} else
			this.telreRen$recipe.remove();
		try {
			original.call(player, recipe);
		} finally {
			if (previous == null)
				this.telreRen$recipe.remove();
			else
				this.telreRen$recipe.set(previous);
		}
	}
}
