/*
 * Cancels method_12076 on class_3244 at its head when two things hold: the check reached through
 * the shadowed player field_14140 is true, and ClaimVanillaMenus.rejectStaleClick rejects the
 * packet's two values for that player. In every other case the original handler runs unchanged.
 */
package dev.telreren.mixin;

import dev.telreren.server.ClaimVanillaMenus;

import net.minecraft.class_2813;
import net.minecraft.class_3222;
import net.minecraft.class_3244;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class ClaimVanillaClickMixin {
	@Shadow
	public class_3222 field_14140;

	@Inject(method = "method_12076", at = @At("HEAD"), cancellable = true)
	private void telreRen$currentPage(class_2813 packet, CallbackInfo ci) {
		// The && short-circuits, so rejectStaleClick is only consulted when the first condition
		// holds.
		if (this.field_14140.method_51469().method_8503().method_18854()
				&& ClaimVanillaMenus.rejectStaleClick(this.field_14140, packet.method_12194(), packet.method_37440()))
			ci.cancel();
	}
}
