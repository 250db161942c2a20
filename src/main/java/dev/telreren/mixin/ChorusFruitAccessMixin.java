/*
 * Replaces the randomTeleport call inside the random-teleport consume effect. For a chorus fruit
 * eaten by a server player, the teleport goes ahead only if the player has CHORUS_FRUIT permission
 * both where they stand and at the target, and ENTER permission at the target. Otherwise the call
 * returns false, which the effect treats as a failed teleport attempt.
 */
package dev.telreren.mixin;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.consume_effects.TeleportRandomlyConsumeEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(TeleportRandomlyConsumeEffect.class)
abstract class ChorusFruitAccessMixin {

    /**
     * The handler takes the redirected call's receiver and arguments first, then the arguments of
     * apply itself (level, stack, user).
     */
    @Redirect(
        method = "apply",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;randomTeleport"
                + "(DDDZLnet/minecraft/tags/TagKey;)Z"
        )
    )
    private boolean telreRen$teleport(
        LivingEntity user,
        double x,
        double y,
        double z,
        boolean particles,
        TagKey<Block> forbidden,
        Level level,
        ItemStack stack,
        LivingEntity ignored
    ) {
        // Other items that carry this effect, non-player entities and non-server levels always get
        // the plain teleport.
        if (stack.is(Items.CHORUS_FRUIT)
            && user instanceof ServerPlayer player
            && level instanceof ServerLevel server
        ) {
            // The target block is the one containing the proposed coordinates, with each value
            // floored.
            BlockPos target = BlockPos.containing(x, y, z);
            if (!ClaimAccessApi.may(player, server, player.blockPosition(), ClaimPermission.CHORUS_FRUIT)
                || !ClaimAccessApi.may(player, server, target, ClaimPermission.CHORUS_FRUIT)
                || !ClaimAccessApi.may(player, server, target, ClaimPermission.ENTER)
            ) {
                return false;
            }
        }
        return user.randomTeleport(x, y, z, particles, forbidden);
    }
}
