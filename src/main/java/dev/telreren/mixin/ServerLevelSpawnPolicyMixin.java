/*
 * At the head of method_8649 on class_3218, asks ClaimEnvironmentProtection.consumeDeniedSpawn
 * about the entity. If that returns true, the rest of the method is skipped and the caller sees
 * false.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimEnvironmentProtection;

import net.minecraft.class_1297;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_3218.class)
abstract class ServerLevelSpawnPolicyMixin {
	@Inject(method = "method_8649", at = @At("HEAD"), cancellable = true)
	private void telreRen$rejectSpawn(class_1297 entity, CallbackInfoReturnable<Boolean> cir) {
		if (ClaimEnvironmentProtection.consumeDeniedSpawn(entity))
			cir.setReturnValue(false);
	}
}
