/*
 * Records the class_1799 passed to method_8950 in a per-thread slot, so code running inside that
 * call can read it back through telreRen$changedStack. The slot is filled only when
 * OPTIMIZE_INVENTORY_CRITERIA is on. The earlier value is restored afterward, so nested or
 * reentrant calls each see their own stack.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.TelreRenConfig;
import dev.telreren.performance.InventoryCriterionContext;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2066;
import net.minecraft.class_3222;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(class_2066.class)
abstract class LegacyInventoryContextMixin implements InventoryCriterionContext {
	@Unique
	private final ThreadLocal<class_1799> telreRen$changed = new ThreadLocal<>();

	@Override
	public class_1799 telreRen$changedStack() {
		return this.telreRen$changed.get();
	}

	@WrapMethod(method = "method_8950")
	private void telreRen$context(class_3222 player, class_1661 inventory, class_1799 changed, Operation<Void> original) {
		class_1799 previous = this.telreRen$changed.get();
		if (TelreRenConfig.OPTIMIZE_INVENTORY_CRITERIA.get()) {
			this.telreRen$changed.set(changed);
		} else
			this.telreRen$changed.remove();
		try {
			original.call(player, inventory, changed);
		} finally {
			// Restoring instead of clearing keeps an outer call's stack visible after a nested
			// call returns. A null previous value means nothing was set, so the slot is removed.
			if (previous == null)
				this.telreRen$changed.remove();
			else
				this.telreRen$changed.set(previous);
		}
	}
}
