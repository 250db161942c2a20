/*
 * Enforces claim rules through Fabric server events: player movement into claims, mob spawning and
 * raid activity. At the end of each server tick every online player's move since the last tick is
 * checked against ENTER and pushed back if denied, then menus the player may no longer use are
 * closed. POSITIONS is the shared state, holding the last accepted position per player; it is
 * cleared on respawn and disconnect so a later tick records a fresh position. Spawns are mapped
 * from their reason and mob category to a claim rule, and raider spawns and raider damage need the
 * RAIDS rule.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.phys.Vec3;

public final class ClaimEnvironmentProtection {
	private record LastPosition(ServerLevel level, Vec3 position) {
	}

	/**
	 * Weak keys let entries for player objects that are otherwise unreferenced be collected.
	 */
	private static final Map<ServerPlayer, LastPosition> POSITIONS = new WeakHashMap<>();

	private ClaimEnvironmentProtection() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			for (ServerPlayer player : server.getPlayerList().getPlayers()) movement(player);
			ClaimMenuAccess.closeDenied(server);
		});
		// Removing both player objects means the first tick after respawn records a position
		// instead of treating the respawn as a move.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
			POSITIONS.remove(oldPlayer);
			POSITIONS.remove(newPlayer);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> POSITIONS.remove(handler.player));
		ServerEntityEvents.ALLOW_LOAD.register((entity, level, reason, loadedFromDisk) -> {
			// Entities loaded from disk pass; only newly added entities are checked.
			if (loadedFromDisk) return true;
			if (entity instanceof Mob mob && !spawnAllowed(level, mob.getType(), mob.blockPosition(), reason)) return false;
			// A raider in an active raid may only be added where the RAIDS rule allows it.
			return !(entity instanceof Raider raider) || !raider.hasActiveRaid() ||
					ClaimProtectionHooks.rule(level, raider.blockPosition(), ClaimRule.RAIDS);
		});
		// Damage dealt by a raider in an active raid is cancelled unless the victim's position
		// allows RAIDS.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) ->
				!(source.getEntity() instanceof Raider raider) || !raider.hasActiveRaid() ||
						ClaimProtectionHooks.rule(entity.level(), entity.blockPosition(), ClaimRule.RAIDS));
	}

	// Pushes a player back to the last position when crossing into a claim area without ENTER permission
	private static void movement(ServerPlayer player) {
		LastPosition prior = POSITIONS.get(player);
		BlockPos pos = player.blockPosition();
		// After a dimension change the levels differ, so no check runs and the new position is
		// just recorded.
		if (prior != null && prior.level == player.level()) {
			BlockPos old = BlockPos.containing(prior.position);
			// Only a move that changes chunk, leaves the claim area and lands where ENTER is
			// denied is pushed back; moving from chunk (2,5) to (3,5) inside one area passes.
			if ((old.getX() >> 4 != pos.getX() >> 4 || old.getZ() >> 4 != pos.getZ() >> 4)
					&& !sameArea(player.level(), old, pos)
					&& !ClaimAccessApi.may(player, player.level(), pos, ClaimPermission.ENTER)) {
				player.stopRiding();
				// teleportTo goes through the player's connection, so a player without one is
				// moved with setPos.
				if (player.connection == null) player.setPos(prior.position);
				else player.teleportTo(prior.position.x, prior.position.y, prior.position.z);
				player.setDeltaMovement(Vec3.ZERO);
				// Returning skips the update below, so the stored position stays the last allowed
				// one.
				return;
			}
		}
		POSITIONS.put(player, new LastPosition(player.level(), player.position()));
	}

	private static boolean sameArea(ServerLevel level, BlockPos from, BlockPos to) {
		ClaimManager manager = ClaimManager.get(level.getServer());
		ClaimEntry a = manager.protectionAt(level, from.getX() >> 4, from.getZ() >> 4);
		ClaimEntry b = manager.protectionAt(level, to.getX() >> 4, to.getZ() >> 4);
		// Two unclaimed positions do not count as one area, so the ENTER check still runs for
		// them.
		return a != null && b != null && a.owner.equals(b.owner) && a.area.equals(b.area);
	}

	public static boolean spawnAllowed(ServerLevel level, EntityType<?> type, BlockPos pos, EntitySpawnReason reason) {
		// A spawn with no reason is allowed.
		if (reason == null) return true;
		boolean hostile = type.getCategory() == MobCategory.MONSTER;
		ClaimRule rule = switch (reason) {
			// Only the MONSTER category counts as hostile; every other category uses the friendly
			// rule.
			case NATURAL, CHUNK_GENERATION, STRUCTURE, JOCKEY, PATROL -> hostile ? ClaimRule.NATURAL_HOSTILE : ClaimRule.NATURAL_FRIENDLY;
			case SPAWNER, TRIAL_SPAWNER -> hostile ? ClaimRule.SPAWNER_HOSTILE : ClaimRule.SPAWNER_FRIENDLY;
			// TRIGGERED spawns map to projectile rules only for endermites and chickens; other
			// types get no rule.
			case TRIGGERED -> type == EntityTypes.ENDERMITE ? ClaimRule.PROJECTILE_HOSTILE :
					type == EntityTypes.CHICKEN ? ClaimRule.PROJECTILE_FRIENDLY : null;
			default -> null;
		};
		// A spawn whose reason maps to no rule is allowed.
		return rule == null || ClaimProtectionHooks.rule(level, pos, rule);
	}
}
