/*
 * Before a suspicious block is brushed, a player actor must pass the claim item-use check for that
 * block's permission. A denied player stops using the brush, and brush returns false. Any actor
 * that is not a server player brushes normally.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrushableBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BrushableBlockEntity.class)
abstract class BrushableBlockAccessMixin {

    @Inject(method = "brush", at = @At("HEAD"), cancellable = true)
    private void telreRen$brush(
        long gameTime,
        ServerLevel level,
        LivingEntity actor,
        Direction face,
        ItemStack brush,
        CallbackInfoReturnable<Boolean> callback
    ) {
        if (!(actor instanceof ServerPlayer player)) {
            return;
        }
        BlockPos pos = ((BrushableBlockEntity) (Object) this).getBlockPos();
        // The permission depends on the block state at the brushed position.
        ClaimPermission permission = ClaimProtection.blockPermission(
            level,
            pos,
            level.getBlockState(pos)
        );
        // The check is made against the hand currently in use, which is the hand holding the
        // brush.
        if (!ClaimProtection.mayUseItemAt(
            player,
            level,
            pos,
            permission,
            player.getUsedItemHand()
        )) {
            // Ending item use stops the brushing from continuing on later ticks.
            player.stopUsingItem();
            callback.setReturnValue(false);
        }
    }
}
