/*
 * Wraps the horse and nautilus inventory openers on the server player so they first check claim
 * access to the mount and then attach the opened menu to it. Both wrappers follow the same order:
 * test access, record the current menu, run the original opener, then tag whatever menu is now
 * open. The permission used for both the check and the tag is the target's entity permission
 * computed with an empty stack.
 */
package dev.telreren.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.telreren.protection.ClaimMenuAccess;
import dev.telreren.protection.ClaimProtection;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerPlayer.class)
abstract class MountMenuMixin {
    /**
     * Uses the entity permission for an empty hand, so the held item never changes the result.
     */
    @Unique
    private boolean telreRen$mayOpen(Entity target) {
        return ClaimMenuAccess.entityAccess((ServerPlayer) (Object) this, target, ClaimProtection.entityPermission(target, ItemStack.EMPTY));
    }

    // Binds a newly opened mount menu to the mount so later use is rechecked.
    @Unique
    private void telreRen$trackMount(Entity target, AbstractContainerMenu previous) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        // A menu is tagged only if the opener replaced the previous menu and the player is not on
        // their own inventory; if nothing new opened, nothing is tracked. The cast requires the
        // open menu to implement the menu-access interface.
        if (player.containerMenu != player.inventoryMenu && player.containerMenu != previous) {
            ((ClaimMenuAccess) player.containerMenu).telreRen$track(
                    target, ClaimProtection.entityPermission(target, ItemStack.EMPTY));
        }
    }

    @WrapMethod(method = "openHorseInventory")
    private void telreRen$horse(AbstractHorse horse, Container inventory, Operation<Void> original) {
        // Returning without calling the original means no menu opens and nothing is tracked.
        if (!telreRen$mayOpen(horse)) return;
        // Captured before the original call so the tracking step can tell whether a new menu was
        // opened.
        AbstractContainerMenu previous = ((ServerPlayer) (Object) this).containerMenu;
        original.call(horse, inventory);
        telreRen$trackMount(horse, previous);
    }

    @WrapMethod(method = "openNautilusInventory")
    private void telreRen$nautilus(AbstractNautilus nautilus, Container inventory, Operation<Void> original) {
        if (!telreRen$mayOpen(nautilus)) return;
        AbstractContainerMenu previous = ((ServerPlayer) (Object) this).containerMenu;
        original.call(nautilus, inventory);
        telreRen$trackMount(nautilus, previous);
    }
}
