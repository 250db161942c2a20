/*
 * Static claim checks that protection hooks call to decide whether an action at a block position
 * may proceed, with the boolean methods returning true to allow. Player actions go through
 * ClaimAccessApi permission checks, and a projectile's owner stands in for the projectile.
 * Non-player actors are judged by ClaimManager rules or, for projectiles, by whether the position
 * is claimed at all. Double chests and beds are checked at both halves through the partner
 * helpers, and border compares the claims on either side of a move between chunks.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimEntry;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;

/**
 * Shared claim checks used by the protection hooks, so every hook applies the same rule and
 * permission interpretation. Non-server levels are always allowed.
 */
public final class ClaimProtectionHooks {
    private ClaimProtectionHooks() {}

    /**
     * Answers whether rule allows actions at pos by asking the server's ClaimManager.
     */
    public static boolean rule(Level level, BlockPos pos, ClaimRule rule) {
        return !(level instanceof ServerLevel serverLevel) || ClaimManager.get(serverLevel.getServer()).rule(serverLevel, pos, rule);
    }

    public static boolean access(Entity actor, Level level, BlockPos pos, ClaimPermission permission) {
        if (!(level instanceof ServerLevel serverLevel)) return true;
        // A projectile with a known owner is judged as its owner, so an arrow shot by a player
        // needs that player's permission; ownerless projectiles are judged as themselves.
        Entity source = actor instanceof Projectile projectile && projectile.getOwner() != null ? projectile.getOwner() : actor;
        // Actors that are not players, after resolving the owner, pass here; rule-based limits on
        // mobs come from rule, not from this method.
        return !(source instanceof ServerPlayer player) || ClaimAccessApi.may(player, serverLevel, pos, permission);
    }

    /**
     * Requires permission at pos and also at the other half of a double chest or bed, so a
     * two-block container straddling a claim edge is refused unless both halves are permitted.
     * BREAK also checks the bed partner because breaking one bed half removes the other.
     */
    public static boolean containerAccess(ServerPlayer player, ServerLevel level, BlockPos pos, ClaimPermission permission) {
        if (!ClaimAccessApi.may(player, level, pos, permission)) return false;
        BlockPos other = permission == ClaimPermission.CHESTS ? chestPartner(level, pos)
                : permission == ClaimPermission.BEDS || permission == ClaimPermission.BREAK ? bedPartner(level, pos) : null;
        return other == null || ClaimAccessApi.may(player, level, other, permission);
    }

    /**
     * Checks a container transfer across chunk borders for every pairing of the two blocks and
     * their double-chest partners: source to target, partner to target, source to target partner,
     * and partner to partner. Each must pass border, so a double chest spanning two chunks is
     * judged by both halves.
     */
    public static boolean containerBorder(Level level, BlockPos source, BlockPos target, ClaimRule rule) {
        if (!(level instanceof ServerLevel)) return true;
        if (!border(level, source, target, rule)) return false;
        BlockPos sourcePartner = chestPartner(level, source);
        BlockPos targetPartner = chestPartner(level, target);
        return (sourcePartner == null || border(level, sourcePartner, target, rule))
                && (targetPartner == null || border(level, source, targetPartner, rule))
                && (sourcePartner == null || targetPartner == null || border(level, sourcePartner, targetPartner, rule));
    }

    /**
     * Returns the other half of a bed, or null when pos is not a loaded bed or the neighbour does
     * not match. A foot's head lies in its facing direction and a head's foot lies opposite, so a
     * north-facing foot pairs with the block to its north.
     */
    private static BlockPos bedPartner(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof AbstractBedBlock)) return null;
        Direction facing = state.getValue(BedBlock.FACING);
        BedPart part = state.getValue(BedBlock.PART);
        BlockPos other = pos.relative(part == BedPart.FOOT ? facing : facing.getOpposite());
        // An unloaded partner cannot be verified, so its position is returned anyway and callers
        // check it as if it were the partner.
        if (!level.hasChunkAt(other)) return other;
        BlockState otherState = level.getBlockState(other);
        return otherState.is(state.getBlock()) && otherState.getValue(BedBlock.FACING) == facing
                && otherState.getValue(BedBlock.PART) != part ? other : null;
    }

    /**
     * Double-chest counterpart of bedPartner: single chests yield null, and the direction comes
     * from the chest's facing and LEFT or RIGHT type.
     */
    private static BlockPos chestPartner(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return null;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ChestBlock) || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) return null;
        BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
        if (!level.hasChunkAt(other)) return other;
        BlockState otherState = level.getBlockState(other);
        // A partner must be the same chest block with equal facing and the opposite type, so a
        // LEFT half pairs only with a RIGHT half.
        return otherState.is(state.getBlock()) && otherState.getValue(ChestBlock.FACING) == state.getValue(ChestBlock.FACING)
                && otherState.getValue(ChestBlock.TYPE) == state.getValue(ChestBlock.TYPE).getOpposite() ? other : null;
    }

    /**
     * Chunk coordinates come from an arithmetic shift by four, which floors, so x = 15 and 16 fall
     * in chunks 0 and 1 while x = -1 falls in chunk -1; moves inside one chunk always pass.
     */
    public static boolean border(Level level, BlockPos from, BlockPos to, ClaimRule rule) {
        if (!(level instanceof ServerLevel serverLevel)) return true;
        if (from.getX() >> 4 == to.getX() >> 4 && from.getZ() >> 4 == to.getZ() >> 4) return true;
        ClaimManager manager = ClaimManager.get(serverLevel.getServer());
        ClaimEntry source = manager.protectionAt(serverLevel, from.getX() >> 4, from.getZ() >> 4);
        ClaimEntry destination = manager.protectionAt(serverLevel, to.getX() >> 4, to.getZ() >> 4);
        // Both sides unclaimed, or both in the same owner's same area, counts as one territory and
        // passes without consulting rules.
        if (source == null && destination == null || source != null && destination != null
                && source.owner.equals(destination.owner) && source.area.equals(destination.area)) return true;
        // Otherwise every claimed side must allow the rule; moving from an unclaimed chunk into a
        // claim needs only the destination's rule.
        return (source == null || manager.resolvedServerRules().allows(source, rule))
                && (destination == null || manager.resolvedServerRules().allows(destination, rule));
    }

    /**
     * Players need TRIPWIRE or PRESSURE_PLATES permission; other entities fall to a rule chosen by
     * trigger kind and by whether they are living, so a mob on a plate uses MOB_PRESSURE_PLATES
     * and a dropped item uses OTHER_PRESSURE_PLATES.
     */
    public static boolean trigger(Entity entity, Level level, BlockPos pos, boolean tripwire) {
        if (entity instanceof ServerPlayer) return access(entity, level, pos,
                tripwire ? ClaimPermission.TRIPWIRE : ClaimPermission.PRESSURE_PLATES);
        return rule(level, pos, tripwire
                ? entity instanceof LivingEntity ? ClaimRule.MOB_TRIPWIRE : ClaimRule.OTHER_TRIPWIRE
                : entity instanceof LivingEntity ? ClaimRule.MOB_PRESSURE_PLATES : ClaimRule.OTHER_PRESSURE_PLATES);
    }

    /**
     * Player-owned projectiles need PROJECTILE_TARGETS or PROJECTILE_BUTTONS through access, which
     * resolves the owner; any other projectile, or an entity that is not a Projectile, passes only
     * on unclaimed positions.
     */
    public static boolean projectile(Entity projectile, Level level, BlockPos pos, boolean target) {
        if (projectile instanceof Projectile shot && shot.getOwner() instanceof ServerPlayer) return access(projectile,
                level, pos, target ? ClaimPermission.PROJECTILE_TARGETS : ClaimPermission.PROJECTILE_BUTTONS);
        return !(level instanceof ServerLevel serverLevel) || !ClaimAccessApi.isClaimed(serverLevel, pos);
    }

    /**
     * Same split as projectile, but with a caller-supplied permission and the shooter checked
     * directly.
     */
    public static boolean projectileBlockAccess(Projectile projectile, Level level, BlockPos pos, ClaimPermission permission) {
        if (!(level instanceof ServerLevel serverLevel)) return true;
        return projectile.getOwner() instanceof ServerPlayer shooter
                ? ClaimAccessApi.may(shooter, serverLevel, pos, permission) : !ClaimAccessApi.isClaimed(serverLevel, pos);
    }

    public static boolean portal(Entity entity, Level level, BlockPos pos) {
        return entity instanceof ServerPlayer ? access(entity, level, pos, ClaimPermission.PORTALS)
                : rule(level, pos, entity instanceof LivingEntity ? ClaimRule.MOB_PORTALS : ClaimRule.OTHER_PORTALS);
    }
}
