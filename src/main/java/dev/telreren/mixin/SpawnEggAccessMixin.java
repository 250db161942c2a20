/*
 * Denies spawn-egg use where claim rules forbid placing. Three head injections into SpawnEggItem
 * cover spawning a mob directly, spawning offspring from an egg used on a mob, and using an egg on
 * a spawner block. All three call the same check, telreRen$maySpawn, and when it denies, they
 * return a failure value before any vanilla code runs.
 */
package dev.telreren.mixin;

import dev.telreren.claim.ClaimPermission;
import dev.telreren.protection.ClaimProtection;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Spawner;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpawnEggItem.class)
abstract class SpawnEggAccessMixin {
    /**
     * Only player actors are checked, and any other actor, including null, is allowed. The hand is
     * picked by identity: if the main-hand stack is the very same object as item, the check uses
     * MAIN_HAND. Otherwise it uses OFF_HAND, so an egg held in neither hand is judged as off-hand.
     */
    @Unique
    private static boolean telreRen$maySpawn(LivingEntity actor, ServerLevel level,
            BlockPos position, ItemStack item) {
        if (actor instanceof ServerPlayer player) {
            InteractionHand hand =
                    player.getMainHandItem() == item
                            ? InteractionHand.MAIN_HAND
                            : InteractionHand.OFF_HAND;
            // PLACE is the permission asked for, at the target block, through
            // ClaimProtection.mayUseItemAt.
            return ClaimProtection.mayUseItemAt(player, level, position,
                    ClaimPermission.PLACE, hand);
        }
        return true;
    }

    @Inject(method = "spawnMob", at = @At("HEAD"), cancellable = true)
    private static void telreRen$spawn(EntityType<?> type, LivingEntity actor, ItemStack item,
            ServerLevel level, BlockPos position, boolean moveToFloor, boolean creativeMode,
            CallbackInfoReturnable<InteractionResult> callback) {
        if (!telreRen$maySpawn(actor, level, position, item)) {
            // FAIL set at the head means the vanilla spawn body never runs.
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "spawnOffspringFromSpawnEgg", at = @At("HEAD"), cancellable = true)
    private static void telreRen$offspring(Player actor, Mob mother, EntityType<? extends Mob> type,
            ServerLevel level, Vec3 position, ItemStack item,
            CallbackInfoReturnable<Optional<Mob>> callback) {
        // The offspring position is a Vec3, so BlockPos.containing floors each coordinate; for
        // example, (10.7, 64.0, -3.2) becomes block (10, 64, -4).
        if (!telreRen$maySpawn(actor, level, BlockPos.containing(position), item)) {
            // An empty Optional is the result that reports no offspring was made.
            callback.setReturnValue(Optional.empty());
        }
    }

    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void telreRen$spawner(
            UseOnContext context,
            CallbackInfoReturnable<InteractionResult> callback) {
        // The check applies only on the server side and only when the clicked block entity is a
        // Spawner, while every other egg use on a block falls through to vanilla. getPlayer() can
        // be null, and maySpawn then allows the use.
        if (context.getLevel() instanceof ServerLevel level
                && level.getBlockEntity(context.getClickedPos()) instanceof Spawner
                && !telreRen$maySpawn(context.getPlayer(), level,
                        context.getClickedPos(), context.getItemInHand())) {
            callback.setReturnValue(InteractionResult.FAIL);
        }
    }

}
