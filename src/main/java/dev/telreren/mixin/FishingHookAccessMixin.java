/*
 * Applies the claim fishing check at two points of a fishing hook's life: when it strikes an
 * entity and when it is reeled in with something attached. Both routes use one shared check that
 * takes the hook and the hooked entity. On refusal, the hook is discarded.
 */
package dev.telreren.mixin;

import dev.telreren.protection.ClaimProtection;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FishingHook.class)
abstract class FishingHookAccessMixin {
    @Unique
    private boolean telreRen$mayTake(Entity hooked) {
        FishingHook hook = (FishingHook) (Object) this;
        return ClaimProtection.mayFish(hook, hooked);
    }

    /**
     * Cancelling the hit as well as discarding the hook means the entity is never latched onto.
     */
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void telreRen$hook(EntityHitResult hit, CallbackInfo ci) {
        if (!telreRen$mayTake(hit.getEntity())) {
            ((FishingHook) (Object) this).discard();
            ci.cancel();
        }
    }

    @Inject(method = "retrieve", at = @At("HEAD"), cancellable = true)
    private void telreRen$retrieve(ItemStack stack, CallbackInfoReturnable<Integer> cir) {
        FishingHook hook = (FishingHook) (Object) this;
        // The currently hooked entity is checked, because it may have been hooked before the claim
        // changed or may have moved. On refusal, retrieve returns 0 instead of running the pull.
        if (!telreRen$mayTake(hook.getHookedIn())) {
            hook.discard();
            cir.setReturnValue(0);
        }
    }
}
