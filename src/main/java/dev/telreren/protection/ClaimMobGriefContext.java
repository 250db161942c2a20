/*
 * Tracks, per thread, the mob or mob-fired projectile currently acting, plus a count of nested
 * explosions, so griefing hooks can find the responsible mob. enter returns the previous entity
 * for exit to restore, and source reports nothing while any explosion is in progress.
 */
package dev.telreren.protection;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;

public final class ClaimMobGriefContext {
	private static final ThreadLocal<Entity> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<Integer> EXPLOSION_DEPTH = ThreadLocal.withInitial(() -> 0);

	private ClaimMobGriefContext() {
	}

	public static Entity enter(Entity entity) {
		Entity previous = CURRENT.get();
		// Any other entity clears the slot, so it is not blamed on an outer mob until exit
		// restores that mob.
		if (entity instanceof Mob || entity instanceof Projectile projectile && projectile.getOwner() instanceof Mob) CURRENT.set(entity);
		else CURRENT.remove();
		return previous;
	}

	public static void exit(Entity previous) {
		if (previous == null) CURRENT.remove();
		else CURRENT.set(previous);
	}

	// The griefing mob, or none while an explosion is being processed
	public static Entity source() {
		if (EXPLOSION_DEPTH.get() != 0) return null;
		Entity entity = CURRENT.get();
		// A mob-owned projectile is reported as its owning mob.
		return entity instanceof Projectile projectile && projectile.getOwner() instanceof Mob ? projectile.getOwner() : entity;
	}

	public static void enterExplosion() {
		EXPLOSION_DEPTH.set(EXPLOSION_DEPTH.get() + 1);
	}

	public static void exitExplosion() {
		int depth = EXPLOSION_DEPTH.get() - 1;
		// At zero the value is removed, leaving nothing stored for the thread; get then yields the
		// initial 0 again.
		if (depth == 0) EXPLOSION_DEPTH.remove();
		else EXPLOSION_DEPTH.set(depth);
	}
}
