/*
 * Wraps the placeBlock call inside BlockItem.place so the claim check runs before any block is
 * set, a bed's other half included.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.telreren.protection.ClaimProtection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A player places no block (nor a bed's other half) where they may not build or plant. */
@Mixin(BlockItem.class)
abstract class BlockPlaceMixin {
    @WrapOperation(method = "place", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/BlockItem;placeBlock("
                    + "Lnet/minecraft/world/item/context/BlockPlaceContext;"
                    + "Lnet/minecraft/world/level/block/state/BlockState;)Z"))
    private boolean telreRen$place(BlockItem item, BlockPlaceContext context, BlockState state,
                                   Operation<Boolean> original) {
        // Only server-side players are checked; a placement without a player or on the client goes
        // ahead as usual. A refusal returns false without calling placeBlock, so place sees the
        // placement as failed.
        if (context.getPlayer() instanceof ServerPlayer player
                && !ClaimProtection.mayPlace(player, context.getClickedPos(), state, context)) {
            return false;
        }
        return original.call(item, context, state);
    }
}
