/*
 * Records, per thread, what caused a growth action, either a player with the hand used or a
 * dispenser with its level and position, so growth and block-change hooks can check claims.
 * Callers bracket the action with enter or enterDispenser and pass the returned previous source to
 * exit. mayGrow and mayChange allow everything when no source is set or the level is not a server
 * level.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;

public final class ClaimGrowthContext {
	public record Source(ServerPlayer player, InteractionHand hand, ServerLevel dispenserLevel, BlockPos origin) {
		public Source(ServerPlayer player, InteractionHand hand) { this(player, hand, null, null); }
	}
	private static final ThreadLocal<Source> CURRENT = new ThreadLocal<>();

	private ClaimGrowthContext() {
	}

	public static Source enter(ServerPlayer player, InteractionHand hand) {
		Source previous = CURRENT.get();
		CURRENT.set(new Source(player, hand));
		return previous;
	}

	public static Source enterDispenser(ServerLevel level, BlockPos origin) {
		Source previous = CURRENT.get();
		// The origin is stored immutable so a mutable position reused by the caller cannot shift
		// it later.
		CURRENT.set(new Source(null, null, level, origin.immutable()));
		return previous;
	}

	public static void exit(Source previous) {
		if (previous == null) CURRENT.remove();
		else CURRENT.set(previous);
	}

	public static boolean mayGrow(Level level, BlockPos pos) {
		Source source = CURRENT.get();
		if (source == null || !(level instanceof ServerLevel server)) return true;
		// A dispenser source is marked by a non-null dispenserLevel; for a player, FERTILIZE is
		// checked through the item-use check with the hand, while mayChange checks it directly.
		return source.dispenserLevel != null ? dispenserAccess(source, server, pos)
				: ClaimProtection.mayUseItemAt(source.player, level, pos, ClaimPermission.FERTILIZE, source.hand);
	}

	public static boolean mayChange(Level level, BlockPos pos) {
		Source source = CURRENT.get();
		if (source == null || !(level instanceof ServerLevel server)) return true;
		return source.dispenserLevel != null ? dispenserAccess(source, server, pos)
				: ClaimAccessApi.may(source.player, server, pos, ClaimPermission.FERTILIZE);
	}

	private static boolean dispenserAccess(Source source, ServerLevel level, BlockPos target) {
		// A dispenser only affects blocks in its own level, and only where the DISPENSER_CROSSING
		// rule allows moving from its origin to the target.
		return source.dispenserLevel == level &&
				ClaimProtectionHooks.border(level, source.origin, target, ClaimRule.DISPENSER_CROSSING);
	}
}
