/*
 * Holds, per thread, the player responsible for a block action so that assembling a multi-block
 * pattern can be checked against claims. Callers wrap the action in enter and exit, passing the
 * returned previous player back to exit so nested scopes unwind correctly. With a known player,
 * mayAssemble requires BREAK permission on each non-air block of the pattern; with no player, it
 * requires every non-air block to share the origin's claim area.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.block.state.pattern.BlockPattern;

public final class ClaimBlockActionContext {
	private static final ThreadLocal<ServerPlayer> CURRENT = new ThreadLocal<>();

	private ClaimBlockActionContext() {
	}

	/**
	 * Returns the player that was current before this call; that value must be handed to exit.
	 */
	public static ServerPlayer enter(ServerPlayer player) {
		ServerPlayer previous = CURRENT.get();
		CURRENT.set(player);
		return previous;
	}

	/**
	 * Null clears the slot instead of storing null, so the thread keeps no player once the
	 * outermost scope ends.
	 */
	public static void exit(ServerPlayer previous) {
		if (previous == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(previous);
		}
	}

	public static boolean mayAssemble(Level level, BlockPos origin, BlockPattern.BlockPatternMatch pattern) {
		// Non-server levels are never checked.
		if (!(level instanceof ServerLevel serverLevel)) return true;
		ServerPlayer player = CURRENT.get();
		ClaimManager manager = ClaimManager.get(serverLevel.getServer());
		// Shifting right by 4 turns block coordinates into chunk coordinates, e.g. x = 37 gives
		// chunk 2 and x = -1 gives chunk -1.
		ClaimEntry source = manager.protectionAt(serverLevel, origin.getX() >> 4, origin.getZ() >> 4);
		for (int x = 0; x < pattern.getWidth(); x++) {
			for (int y = 0; y < pattern.getHeight(); y++) {
				for (int z = 0; z < pattern.getDepth(); z++) {
					BlockInWorld block = pattern.getBlock(x, y, z);
					// Air blocks in the pattern's bounding box are skipped, so only real pattern
					// blocks are checked.
					if (block.getState().isAir()) continue;
					BlockPos target = block.getPos();
					if (player != null) {
						if (!ClaimAccessApi.may(player, serverLevel, target, ClaimPermission.BREAK)) return false;
						continue;
					}
					// Without a player, every block must lie in the same claim area as the origin (or all unclaimed)
					ClaimEntry claim = manager.protectionAt(serverLevel, target.getX() >> 4, target.getZ() >> 4);
					// An unclaimed origin fails on any claimed block; a claimed origin fails
					// unless each block has the same owner and area, so a structure cannot reach
					// across a claim border.
					if (source == null ? claim != null : claim == null || !source.owner.equals(claim.owner) || !source.area.equals(claim.area)) return false;
				}
			}
		}
		return true;
	}
}
