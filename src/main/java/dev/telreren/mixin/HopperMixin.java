/*
 * Enforces the claim HOPPER_CROSSING rule on the four ways hoppers move items. These are transfers
 * with an entity container, pushing into the faced block, pulling from the block above, and
 * picking up dropped items. Each route finds a from position and a to position and asks the border
 * hooks whether items may cross between them. On refusal, each route returns the value vanilla
 * uses for "nothing moved".
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimRule;
import dev.telreren.protection.ClaimProtectionHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
abstract class HopperMixin {
    @Inject(method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/Container;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/core/Direction;)Lnet/minecraft/world/item/ItemStack;", at = @At("HEAD"), cancellable = true)
    private static void telreRen$entityTransfer(Container source, Container destination,
            ItemStack stack, Direction side, CallbackInfoReturnable<ItemStack> cir) {
        // Only transfers where at least one side is an entity container run this check. The source
        // entity is preferred, and its level is used for the lookup. Block-to-block transfers are
        // left to the push and pull checks.
        Entity entity = source instanceof Entity sourceEntity
                ? sourceEntity
                : destination instanceof Entity destinationEntity ? destinationEntity : null;
        if (entity == null) {
            return;
        }
        // A side that is neither an entity nor a block entity yields null, and then no check is
        // made.
        BlockPos from = source instanceof Entity sourceEntity
                ? sourceEntity.blockPosition()
                : source instanceof BlockEntity sourceBlockEntity ? sourceBlockEntity.getBlockPos() : null;
        BlockPos to = destination instanceof Entity destinationEntity
                ? destinationEntity.blockPosition()
                : destination instanceof BlockEntity destinationBlockEntity
                        ? destinationBlockEntity.getBlockPos()
                        : null;
        if (from != null && to != null
                && !ClaimProtectionHooks.containerBorder(entity.level(), from, to, ClaimRule.HOPPER_CROSSING)) {
            // Returning the whole stack as the remainder means nothing was inserted.
            cir.setReturnValue(stack);
        }
    }

    @Inject(method = "ejectItems", at = @At("HEAD"), cancellable = true)
    private static void telreRen$push(Level level, BlockPos pos, HopperBlockEntity hopper,
            CallbackInfoReturnable<Boolean> cir) {
        // The target is the block next to the hopper in its FACING direction. A hopper at (0, 64,
        // 0) facing down pushes into (0, 63, 0).
        if (!ClaimProtectionHooks.containerBorder(level, pos,
                pos.relative(hopper.getBlockState().getValue(HopperBlock.FACING)), ClaimRule.HOPPER_CROSSING)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "suckInItems", at = @At("HEAD"), cancellable = true)
    private static void telreRen$pull(Level level, Hopper hopper, CallbackInfoReturnable<Boolean> cir) {
        // Positions come from the Hopper interface's level coordinates, so moving hoppers are
        // covered too. A hopper at (3.5, 70.2, -1.5) gives block (3, 70, -2), which pulls from (3,
        // 71, -2).
        BlockPos pos = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY(), hopper.getLevelZ());
        if (!ClaimProtectionHooks.containerBorder(level, pos.above(), pos, ClaimRule.HOPPER_CROSSING)) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "addItem(Lnet/minecraft/world/Container;Lnet/minecraft/world/entity/item/ItemEntity;)Z", at = @At("HEAD"), cancellable = true)
    private static void telreRen$pickup(Container container, ItemEntity item, CallbackInfoReturnable<Boolean> cir) {
        BlockPos pos = container instanceof BlockEntity blockEntity
                ? blockEntity.getBlockPos()
                : container instanceof Entity sourceEntity ? sourceEntity.blockPosition() : null;
        // The crossing is measured from the dropped item's own block to the container, so items
        // lying across a claim border are not picked up.
        if (pos != null && !ClaimProtectionHooks.border(item.level(), item.blockPosition(), pos,
                ClaimRule.HOPPER_CROSSING)) {
            cir.setReturnValue(false);
        }
    }
}
