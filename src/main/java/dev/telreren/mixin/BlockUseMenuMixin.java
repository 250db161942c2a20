/*
 * Wraps block use so that any menu it opens is tagged with the level, the block position and the
 * permission that block requires, letting later handlers such as the beacon check re-verify
 * access. While the use runs, the player is recorded as the current actor in
 * ClaimBlockActionContext. The previous actor is restored in finally, so nested uses and
 * exceptions leave the earlier actor in place.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimBlockActionContext;
import dev.telreren.protection.ClaimMenuAccess;
import dev.telreren.protection.ClaimProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayerGameMode.class)
abstract class BlockUseMenuMixin {

    @WrapMethod(method = "useItemOn")
    private InteractionResult telreRen$trackMenu(
        ServerPlayer player,
        Level level,
        ItemStack stack,
        InteractionHand hand,
        BlockHitResult hit,
        Operation<InteractionResult> original
    ) {
        // The current menu is kept so that a newly opened menu can be detected by identity
        // afterwards.
        AbstractContainerMenu previous = player.containerMenu;
        BlockPos pos = hit.getBlockPos().immutable();
        // The permission is computed before the use, from the block state at that moment. Off a
        // server level it is null, and no tagging happens.
        ClaimPermission permission = level instanceof ServerLevel server
            ? ClaimProtection.blockPermission(server, pos, level.getBlockState(pos))
            : null;
        ServerPlayer previousActor = ClaimBlockActionContext.enter(player);
        InteractionResult result;
        try {
            result = original.call(player, level, stack, hand, hit);
        } finally {
            ClaimBlockActionContext.exit(previousActor);
        }
        // Only a menu that was opened during this use is tagged; reopening or keeping the same
        // menu leaves it untouched.
        if (permission != null && player.containerMenu != previous) {
            ((ClaimMenuAccess) player.containerMenu)
                .telreRen$track((ServerLevel) level, pos, permission);
        }
        return result;
    }
}
