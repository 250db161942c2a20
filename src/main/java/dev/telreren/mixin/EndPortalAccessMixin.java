/*
 * Applies claim checks at three points of the End portal block. Contact with the portal is refused
 * outright when the portal hook denies the entry spot. Destination lookup is refused at its start
 * for the source spot, and, when heading into the End, for the End spawn point and for creating
 * the platform there. After lookup, the computed target is checked for portal use and ENTER
 * permission. A null destination is the shared signal: lookup returns it to refuse, and contact
 * handling in the End cancels when it sees it.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimPortalContext;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EndPortalBlock.class)
abstract class EndPortalAccessMixin {
    /**
     * Runs before any vanilla contact handling, so a refusal here stops the whole portal
     * interaction for this tick.
     */
    @Inject(method = "entityInside", at = @At("HEAD"), cancellable = true)
    private void telreRen$beforeCredits(BlockState state, Level level, BlockPos pos, Entity entity,
            InsideBlockEffectApplier effectApplier, boolean intersect, CallbackInfo ci) {
        if (!ClaimProtectionHooks.portal(entity, level, pos)) {
            ci.cancel();
            return;
        }
        // Only a server player in the End who has not seen the credits and may use the portal
        // reaches the destination probe, so other entities skip the extra lookup.
        if (level instanceof ServerLevel source
                && level.dimension() == Level.END
                && entity instanceof ServerPlayer player
                && !player.seenCredits
                && player.canUsePortal(false)
                && ((EndPortalBlock) (Object) this).getPortalDestination(source, player, pos) == null) {
            // A null destination here means the lookup injections below refused the exit, so the
            // entry handling for this player is stopped as well.
            ci.cancel();
        }
    }

    @Inject(method = "getPortalDestination", at = @At("HEAD"), cancellable = true)
    private void telreRen$beforePlatform(ServerLevel level, Entity entity, BlockPos pos,
            CallbackInfoReturnable<TeleportTransition> cir) {
        if (!ClaimProtectionHooks.portal(entity, level, pos)) {
            cir.setReturnValue(null);
            return;
        }
        // Leaving the End needs no platform or spawn-point check; only the final target check at
        // return applies.
        if (level.dimension() == Level.END) {
            return;
        }
        ServerLevel end = level.getServer().getLevel(Level.END);
        // If the End level is not loaded, lookup continues unchanged. Otherwise either denial at
        // the End spawn point yields null, so no teleport is built.
        if (end != null
                && (!ClaimProtectionHooks.portal(entity, end, ServerLevel.END_SPAWN_POINT)
                        || !ClaimPortalContext.mayCreateEndPlatform(entity, end, ServerLevel.END_SPAWN_POINT))) {
            cir.setReturnValue(null);
        }
    }

    @Inject(method = "getPortalDestination", at = @At("RETURN"), cancellable = true)
    private void telreRen$destination(ServerLevel level, Entity entity, BlockPos pos,
            CallbackInfoReturnable<TeleportTransition> cir) {
        // A null value, from vanilla or set by another check, is left alone.
        TeleportTransition transition = cir.getReturnValue();
        if (transition == null) {
            return;
        }
        // The transition position is a double vector, so it is floored to the block that contains
        // it before the claim lookups.
        BlockPos target = BlockPos.containing(transition.position());
        if (!ClaimProtectionHooks.portal(entity, transition.newLevel(), target)
                || !ClaimProtectionHooks.access(entity, transition.newLevel(), target, ClaimPermission.ENTER)) {
            cir.setReturnValue(null);
        }
    }
}
