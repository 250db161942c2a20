/*
 * Checks portal block changes against claims for the entity travelling through the portal, set per
 * thread with enter and restored with exit. mayCreate covers a row of frame positions and optional
 * side platform positions; mayCreateEndPlatform covers the 5 by 5 end platform. Players need claim
 * permissions at each position, while other entities may only change unclaimed positions.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

public final class ClaimPortalContext {
	private static final ThreadLocal<Entity> TRAVELLER = new ThreadLocal<>();

	private ClaimPortalContext() {
	}

	public static Entity enter(Entity entity) {
		Entity previous = TRAVELLER.get();
		TRAVELLER.set(entity);
		return previous;
	}

	public static void exit(Entity previous) {
		if (previous == null) TRAVELLER.remove();
		else TRAVELLER.set(previous);
	}

	public static boolean mayCreate(ServerLevel level, BlockPos base, Direction direction, boolean platform) {
		Entity traveller = TRAVELLER.get();
		// With no traveller set, creation is not restricted.
		if (traveller == null) return true;
		// Widths -1 to 2 give four positions along direction, e.g. facing east from x = 10 they
		// run from x = 9 to x = 12.
		for (int width = -1; width <= 2; width++) {
			if (!mayChange(traveller, level, base.relative(direction, width))) return false;
		}
		// Widths 0 and 1, each one step to either side across direction, add four more positions.
		if (platform) for (int width = 0; width <= 1; width++) {
			for (int side : new int[]{-1, 1}) {
				if (!mayChange(traveller, level, base.relative(direction, width)
						.relative(direction.getClockWise(), side))) return false;
			}
		}
		return true;
	}

	public static boolean mayCreateEndPlatform(Entity traveller, ServerLevel level, BlockPos origin) {
		for (int x = -2; x <= 2; x++) {
			for (int z = -2; z <= 2; z++) {
				BlockPos pos = origin.offset(x, 0, z);
				if (traveller instanceof ServerPlayer player) {
					// Denied ENTER always fails; denied PLACE fails only where the column would
					// actually change.
					if (!ClaimAccessApi.may(player, level, pos, ClaimPermission.ENTER)
							|| !ClaimAccessApi.may(player, level, pos, ClaimPermission.PLACE)
							&& endColumnChanges(level, pos)) return false;
				} else if (ClaimAccessApi.isClaimed(level, pos) && endColumnChanges(level, pos)) return false;
			}
		}
		return true;
	}

	// True unless the column already holds obsidian at the floor with air above it
	private static boolean endColumnChanges(ServerLevel level, BlockPos origin) {
		// A column in an unloaded chunk counts as changing.
		if (!level.hasChunkAt(origin)) return true;
		// Offsets -2 to 1: the floor two below must be obsidian and the three blocks above it air.
		for (int y = -2; y <= 1; y++) {
			if (!level.getBlockState(origin.offset(0, y, 0)).is(y == -2 ? Blocks.OBSIDIAN : Blocks.AIR))
				return true;
		}
		return false;
	}

	/**
	 * Players need PORTALS, ENTER and PLACE all allowed at the position.
	 */
	private static boolean mayChange(Entity traveller, ServerLevel level, BlockPos pos) {
		if (traveller instanceof ServerPlayer player) {
			return ClaimAccessApi.may(player, level, pos, ClaimPermission.PORTALS)
					&& ClaimAccessApi.may(player, level, pos, ClaimPermission.ENTER)
					&& ClaimAccessApi.may(player, level, pos, ClaimPermission.PLACE);
		}
		return !ClaimAccessApi.isClaimed(level, pos);
	}
}
