/*
 * Implemented by menus, as the cast in closeDenied requires of every open non-inventory menu, to
 * record the block or entity a menu was opened for and answer whether its player may still use it.
 * entityAccess is the entity-side test, and closeDenied runs each server tick to close menus that
 * fail telreRen$mayUse.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface ClaimMenuAccess {
	void telreRen$track(ServerLevel level, BlockPos pos, ClaimPermission permission);

	void telreRen$track(Entity entity, ClaimPermission permission);

	boolean telreRen$mayUse(ServerPlayer player);

	static boolean entityAccess(ServerPlayer player, Entity entity, ClaimPermission permission) {
		// Access ends when the entity is dead, sits in another level than the player, or the
		// player lacks the permission at its position.
		return entity.isAlive() && entity.level() instanceof ServerLevel level
				&& player.level() == level && ClaimAccessApi.may(player, level, entity.blockPosition(), permission);
	}

	static void closeDenied(MinecraftServer server) {
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			// The player's own inventory menu is never closed.
			if (player.containerMenu != player.inventoryMenu && !((ClaimMenuAccess) player.containerMenu).telreRen$mayUse(player)) {
				player.closeContainer();
				// Resends the inventory menu state to the client after the forced close.
				player.inventoryMenu.broadcastFullState();
			}
		}
	}
}
