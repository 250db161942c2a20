/*
 * Enforces claim PvP rules for damage and harmful effects from players, tamed pets, projectiles
 * and area effect clouds on a Fabric server. When a player-owned projectile or cloud loads, it is
 * tagged as a player effect, and also as safe if PVP is off where it is or where its owner stands.
 * Player damage and harmful effects from another player are reported to the claim manager's safety
 * tracker. The static checks read those tags and the PVP rule at the target's position.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntityData;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimRule;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;

public final class ClaimCombatProtection {
	private ClaimCombatProtection() {
	}

	public static void register() {
		// Loading is never blocked; the hook only tags the entity.
		ServerEntityEvents.ALLOW_LOAD.register((entity, world, reason, loadedFromDisk) -> {
			rememberSafeOrigin(entity);
			return true;
		});
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> rememberSafeOrigin(entity));
		ServerLivingEntityEvents.AFTER_DAMAGE.register((target, source, base, taken, blocked) -> {
			ServerPlayer attacker = attacker(source);
			// Fully blocked hits, where taken is 0, do not mark the pair as fighting.
			if (taken > 0.0F && target instanceof ServerPlayer victim && attacker != null)
				ClaimManager.get(victim.level().getServer()).safety().fought(attacker, victim);
		});
	}

	// Marks player-owned projectiles and clouds; those fired from or into a no-PvP area become harmless to players
	private static void rememberSafeOrigin(Entity entity) {
		// The owner is resolved first, so a player passes this check, but a player then fails the
		// next type check.
		if (!(effectOwner(entity) instanceof ServerPlayer player) || !(entity.level() instanceof ServerLevel world)) return;
		if (!(entity instanceof Projectile || entity instanceof AreaEffectCloud)) return;
		ClaimEntityData.markPlayerEffect(entity);
		ClaimManager manager = ClaimManager.get(player.level().getServer());
		// PVP off at either position makes it safe; for example, a shot fired from a no-PvP claim
		// into open land still cannot hurt players.
		if (!manager.rule(world, entity.blockPosition(), ClaimRule.PVP) || !manager.rule(player.level(), player.blockPosition(), ClaimRule.PVP))
			ClaimEntityData.markSafeProjectile(entity);
	}

	/**
	 * Projectiles and clouds map to their owner, which may be null; any other entity is its own
	 * owner.
	 */
	private static Entity effectOwner(Entity source) {
		return source instanceof Projectile projectile ? projectile.getOwner()
				: source instanceof AreaEffectCloud cloud ? cloud.getOwner() : source;
	}

	public static ServerPlayer attacker(DamageSource source) {
		Entity causing = source.getEntity();
		if (causing instanceof ServerPlayer player) return player;
		// A pet's damage is credited to its owner only while that owner is an online ServerPlayer.
		return causing instanceof TamableAnimal pet && pet.isTame() && pet.getOwner() instanceof ServerPlayer owner ? owner : null;
	}

	public static boolean mayDamage(Entity target, DamageSource source) {
		// Non-server levels are never restricted.
		if (!(target.level() instanceof ServerLevel level)) return true;
		// Tamed pets whose owner is offline may not attack inside claims
		if (source.getEntity() instanceof TamableAnimal pet &&
				pet.isTame() && pet.getOwnerReference() != null && pet.getOwner() == null &&
				ClaimAccessApi.isClaimed(level, target.blockPosition()))
			return false;
		Entity direct = source.getDirectEntity();
		// Damage with no direct entity is allowed from here on.
		if (direct == null) return true;
		if (target instanceof ServerPlayer) {
			if (ClaimEntityData.safeProjectile(direct)) return false;
			// Player-made effect entities hurt players only where PVP is on at the target.
			return !ClaimEntityData.playerEffect(direct) || ClaimManager.get(level.getServer())
					.rule(level, target.blockPosition(), ClaimRule.PVP);
		}
		// A player-made effect entity whose causing entity is not a player cannot hurt non-players
		// inside claims.
		return !ClaimEntityData.playerEffect(direct) || source.getEntity() instanceof ServerPlayer ||
				!ClaimAccessApi.isClaimed(level, target.blockPosition());
	}

	public static boolean mayApplyEffect(Entity source, LivingEntity target, MobEffect effect) {
		// Only harmful effects are filtered.
		if (effect.getCategory() != MobEffectCategory.HARMFUL || !(target.level() instanceof ServerLevel level)) return true;
		Entity owner = effectOwner(source);
		if (target instanceof ServerPlayer) {
			if (ClaimEntityData.safeProjectile(source)) return false;
			if ((owner instanceof ServerPlayer || ClaimEntityData.playerEffect(source)) &&
					!ClaimManager.get(level.getServer()).rule(level, target.blockPosition(), ClaimRule.PVP)) return false;
		}
		if (!(target instanceof ServerPlayer) && !(owner instanceof ServerPlayer) &&
				ClaimEntityData.playerEffect(source) && ClaimAccessApi.isClaimed(level, target.blockPosition())) return false;
		// Self-inflicted effects and effects with a non-player owner pass.
		if (!(owner instanceof ServerPlayer attacker) || attacker == target) return true;
		return target instanceof ServerPlayer victim ? mayFight(attacker, victim, source)
				: ClaimAccessApi.may(attacker, level, target.blockPosition(), ClaimProtection.damagePermission(target));
	}

	public static void effectApplied(Entity source, LivingEntity target, MobEffectInstance effect, boolean applied) {
		if (applied && effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL && target instanceof ServerPlayer victim && effectOwner(source) instanceof ServerPlayer attacker && attacker != victim)
			ClaimManager.get(victim.level().getServer()).safety().fought(attacker, victim);
	}

	public static boolean mayFight(ServerPlayer attacker, ServerPlayer target, Entity direct) {
		// Players in different levels can never fight.
		if (attacker.level() != target.level()) return false;
		ClaimManager manager = ClaimManager.get(target.level().getServer());
		// PVP must be on at both positions, and a safe-tagged direct entity still vetoes the
		// fight.
		return manager.rule(attacker.level(), attacker.blockPosition(), ClaimRule.PVP)
				&& manager.rule(target.level(), target.blockPosition(), ClaimRule.PVP)
				&& (direct == null || !ClaimEntityData.safeProjectile(direct));
	}
}
