/*
 * Before method_5943 runs on any class_1308, passes the mob, the result of the level's method_8410
 * and the spawn reason to ClaimEnvironmentProtection.inspectSpawn. The injection is not
 * cancellable, so it cannot stop the call itself.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimEnvironmentProtection;

import net.minecraft.class_1266;
import net.minecraft.class_1308;
import net.minecraft.class_1315;
import net.minecraft.class_3730;
import net.minecraft.class_5425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1308.class)
abstract class MobSpawnPolicyMixin {
	@Inject(method = "method_5943", at = @At("HEAD"))
	private void telreRen$checkSpawn(class_5425 level, class_1266 difficulty, class_3730 reason,
										class_1315 data, CallbackInfoReturnable<class_1315> cir) {
		ClaimEnvironmentProtection.inspectSpawn((class_1308)(Object)this, level.method_8410(), reason);
	}
}
