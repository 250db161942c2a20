/*
 * Checks placement rights for a hanging entity, such as a painting or an item frame, across every
 * chunk its bounding box touches. The check runs after the entity is built but before the vanilla
 * survival test, so one denied chunk fails the use.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HangingEntityItem.class)
abstract class HangingEntityPlaceMixin {
    /**
     * Running just before the survives() call is what makes the constructed entity available as a
     * local, with its final bounding box.
     */
    @Inject(method = "useOn", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/decoration/HangingEntity;survives()Z"), cancellable = true)
    private void telreRen$destination(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir,
            @Local HangingEntity entity) {
        // Placements without a server player, such as on the client, are not checked here.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        AABB box = entity.getBoundingBox();
        int minX = Mth.floor(box.minX) >> 4;
        int minZ = Mth.floor(box.minZ) >> 4;
        // nextDown keeps a box that ends exactly on a chunk edge from counting the next chunk. A
        // box with minX 15.5 and maxX 16.0 gives chunk 0 to chunk 0, not chunk 0 to chunk 1.
        int maxX = Mth.floor(Math.nextDown(box.maxX)) >> 4;
        int maxZ = Mth.floor(Math.nextDown(box.maxZ)) >> 4;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Each chunk is tested at its corner block at the entity's Y, so the claim at that
                // chunk decides. A refusal in any chunk returns FAIL before placement continues.
                if (!ClaimProtection.mayUseItemAt(player, context.getLevel(),
                        new BlockPos(x << 4, entity.blockPosition().getY(), z << 4), ClaimPermission.PLACE,
                        context.getHand())) {
                    cir.setReturnValue(InteractionResult.FAIL);
                    return;
                }
            }
        }
    }
}
