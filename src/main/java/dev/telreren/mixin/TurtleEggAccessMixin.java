/*
 * Stops players from trampling turtle eggs where claim rules deny them breaking blocks. Before the
 * vanilla egg-destruction check runs, a server player without BREAK permission at the egg's
 * position gets false back, and the vanilla check is skipped.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.TurtleEggBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TurtleEggBlock.class)
abstract class TurtleEggAccessMixin {
    @Inject(method = "canDestroyEgg", at = @At("HEAD"), cancellable = true)
    private void telreRen$trample(ServerLevel level, BlockPos pos, Entity entity,
            CallbackInfoReturnable<Boolean> cir) {
        // Non-player entities, and players who hold the permission, fall through to the unchanged
        // vanilla check.
        if (entity instanceof ServerPlayer player
                && !ClaimAccessApi.may(player, level, pos, ClaimPermission.BREAK))
            cir.setReturnValue(false);
    }
}
