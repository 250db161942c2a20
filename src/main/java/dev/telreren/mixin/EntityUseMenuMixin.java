/*
 * Wraps player interaction with an entity so any menu that interaction opens is tied to that
 * entity and its claim permission. A player whose permission fails has the menu closed at once.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.protection.ClaimMenuAccess;
import dev.telreren.protection.ClaimProtection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Player.class)
abstract class EntityUseMenuMixin {
    @WrapMethod(method = "interactOn")
    private InteractionResult telreRen$trackEntityMenu(Entity target, InteractionHand hand, Vec3 location,
            Operation<InteractionResult> original) {
        // Client-side players run the original interaction with no tracking.
        if (!((Object) this instanceof ServerPlayer player)) {
            return original.call(target, hand, location);
        }
        AbstractContainerMenu before = player.containerMenu;
        InteractionResult result = original.call(target, hand, location);
        // Menus are compared by reference. Only a menu that is both new and not the player's own
        // inventory is treated as opened by this interaction.
        if (player.containerMenu != player.inventoryMenu && player.containerMenu != before) {
            ClaimMenuAccess access = (ClaimMenuAccess) (Object) player.containerMenu;
            // The permission is derived from the target with an empty item stack, so it depends on
            // the entity alone and not on what the player holds.
            access.telreRen$track(target, ClaimProtection.entityPermission(target, ItemStack.EMPTY));
            if (!access.telreRen$mayUse(player)) {
                player.closeContainer();
            }
        }
        return result;
    }
}
