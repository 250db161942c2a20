/*
 * Holds paid claims in a waiting period, tracks combat locks and delays PvP rule changes, all
 * timed against a tick counter that tick() advances. reserve() takes payment through
 * ClaimReservationPayments, records a Batch and indexes its chunks in cells. tick() later
 * completes the batch via ClaimManager.completeReservation, or refunds it if the owner died.
 * fought() sets combat locks and aborts, with refunds, the fighters' batches and any batch
 * covering their chunks. PvP changes wait in pvp until their deadline and then go to
 * ClaimManager.applyPvp, while snapshot() builds the map payload from the index plus rent-recovery
 * cells.
 */
package dev.telreren.claim;

import dev.telreren.TelreRenConfig;
import dev.telreren.network.ClaimReservationPayload;
import dev.telreren.server.ClaimMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

/** Paid claim reservations, combat locks and delayed PvP changes; server thread only. */
public final class ClaimSafety {
    /** Per player; beyond them ClaimManager answers "reservation_queue_full". */
    static final int MAX_BATCHES = 64;
    static final int MAX_CHUNKS = 4096;
    /**
     * Caps the cells in one snapshot payload, and is also passed as the limit for rent-recovery
     * cells.
     */
    private static final int MAX_CELLS = 4096;
    /** Ticks left when the players inside a reservation are reminded of it. */
    private static final int REMINDER = 200;
    private final MinecraftServer server;
    private final ClaimManager manager;
    private final ClaimSavedData data;
    private final ClaimReservationPayments payments;
    /**
     * Insertion order, so tick() handles batches in the order they were reserved.
     */
    private final Set<Batch> batches = new LinkedHashSet<>();
    /**
     * Maps each reserved chunk to its batch; reserve() overwrites an existing entry, and remove()
     * deletes only entries still pointing at the batch being removed.
     */
    private final Map<Cell, Batch> cells = new HashMap<>();
    /**
     * Player UUID to the tick at which that player's combat lock ends.
     */
    private final Map<UUID, Long> combat = new HashMap<>();
    /**
     * Pending PvP changes, at most one per area.
     */
    private final Map<Area, Pvp> pvp = new HashMap<>();
    /**
     * Ticks since this object was created; every deadline in this class is an absolute value of
     * this counter.
     */
    private long now;

    private record Cell(String dimension, int x, int z) {
    }

    /**
     * Keys an area by dimension, owner and area name, so a pending change is found from any
     * ClaimEntry for the same area.
     */
    private record Area(String dimension, String owner, String area) {
        static Area of(ClaimEntry claim) {
            return new Area(claim.dimension, claim.owner, claim.area);
        }
    }

    private record Pvp(ClaimEntry claim, boolean target, long deadline) {
    }

    /**
     * One reservation: its chunks, the payment receipt and the completion tick; player is
     * reassigned by transferPlayer.
     */
    private static final class Batch {
        ServerPlayer player;
        final String dimension;
        final List<ChunkPos> chunks;
        final String receipt;
        final long deadline;

        Batch(ServerPlayer player, String dimension, List<ChunkPos> chunks, String receipt, long deadline) {
            this.player = player;
            this.dimension = dimension;
            this.chunks = chunks;
            this.receipt = receipt;
            this.deadline = deadline;
        }

        /**
         * Compares UUIDs, so a respawned player object still owns its batches.
         */
        boolean of(ServerPlayer other) {
            return player.getUUID().equals(other.getUUID());
        }
    }

    ClaimSafety(MinecraftServer server, ClaimManager manager, ClaimSavedData data) {
        this.server = server;
        this.manager = manager;
        this.data = data;
        this.payments = new ClaimReservationPayments(data);
    }

    public void tick() {
        now++;
        // A lock that runs until tick t is gone once now reaches t.
        combat.values().removeIf(until -> until <= now);
        // Iterates a copy so entries can be removed; the two-argument remove applies a change only
        // if the entry is still this exact Pvp.
        for (Map.Entry<Area, Pvp> entry : List.copyOf(pvp.entrySet())) {
            if (entry.getValue().deadline() <= now && pvp.remove(entry.getKey(), entry.getValue())) {
                manager.applyPvp(entry.getValue().claim(), entry.getValue().target());
            }
        }
        // Iterates a copy because completions and refunds run inside the loop; the contains check
        // skips batches already removed in this pass.
        for (Batch batch : List.copyOf(batches)) {
            if (!batches.contains(batch)) {
                continue;
            }
            if (!batch.player.isAlive()) {
                // The refund waits for the respawned player (transferPlayer, recoverPayments)
                remove(batch);
                payments.refund(batch.player, batch.receipt, false);
            } else if (batch.deadline <= now) {
                complete(batch);
            } else if (batch.deadline - now == REMINDER) {
                announce(batch, Component.translatable("better_claim.safety.reservation_start_here",
                        name(batch.player), REMINDER / 20));
            }
        }
        // Payments get their own tick once every 20 ticks.
        if (now % 20 == 0) {
            payments.tick(server);
        }
    }

    /** Server stop: every pending batch is refunded once. */
    public void stop() {
        for (Batch batch : List.copyOf(batches)) {
            remove(batch);
            payments.refund(batch.player, batch.receipt, true);
        }
        // Pending PvP changes are dropped here without being applied.
        pvp.clear();
        combat.clear();
    }

    public ClaimReservationPayments.Charge takePayment(ServerPlayer player, ClaimPayment price, int owned, int chunks) {
        return payments.take(player, price, owned, chunks);
    }

    public void recoverPayments(ServerPlayer player) {
        // Recovery refunds every open receipt, so no batch of this player may still complete
        for (Batch batch : List.copyOf(batches)) {
            if (batch.of(player)) {
                remove(batch);
            }
        }
        payments.recover(player);
    }

    public void transferPlayer(ServerPlayer original, ServerPlayer replacement) {
        payments.transfer(original, replacement);
        // Matches by identity, unlike Batch.of, so only batches holding the old object are moved.
        for (Batch batch : batches) {
            if (batch.player == original) {
                batch.player = replacement;
            }
        }
    }

    public void returnItems(ServerPlayer player, ItemStack stack) {
        payments.returnItems(player, stack);
    }

    public void cancel(ServerPlayer player, String status) {
        abort(batch -> batch.of(player), status);
    }

    public void fought(ServerPlayer attacker, ServerPlayer victim) {
        int seconds = TelreRenConfig.COMBAT_DELAY.get();
        Set<Cell> places = new HashSet<>();
        for (ServerPlayer player : List.of(attacker, victim)) {
            // A delay of 0 or less sets no lock, but the batches below are still aborted.
            if (seconds > 0) {
                // 20 ticks per second; the long multiply avoids int overflow.
                combat.put(player.getUUID(), now + seconds * 20L);
            }
            places.add(new Cell(dimension(player), player.chunkPosition().x(), player.chunkPosition().z()));
        }
        // Runs first, so the second abort only finds batches of other players.
        abort(batch -> batch.of(attacker) || batch.of(victim), "combat_locked");
        // Other players' batches at the fight are aborted too
        abort(batch -> places.stream().anyMatch(place -> cells.get(place) == batch), "reservation_cancel");
    }

    public int combatSeconds(ServerPlayer player) {
        int seconds = TelreRenConfig.COMBAT_DELAY.get();
        Long until = combat.get(player.getUUID());
        // Remaining lock in whole seconds, capped at the current delay: after the delay is lowered
        // to 5 with 400 ticks left, min(400, 100) = 100 gives 5.
        return seconds <= 0 || until == null ? 0 : seconds(now + Math.min(until - now, seconds * 20L));
    }

    public boolean pending(ServerPlayer player) {
        return pendingBatches(player) > 0;
    }

    public int pendingChunks(ServerPlayer player) {
        int chunks = 0;
        for (Batch batch : batches) {
            if (batch.of(player)) {
                chunks += batch.chunks.size();
            }
        }
        return chunks;
    }

    public int pendingBatches(ServerPlayer player) {
        return (int) batches.stream().filter(batch -> batch.of(player)).count();
    }

    /** Pays now and claims at the deadline; ClaimManager has validated the claim, the queue and combat. */
    public String reserve(ServerPlayer player, List<ChunkPos> chunks) {
        String dimension = dimension(player);
        // Chunks already queued count toward the owned total, so a second batch is priced as if
        // the first had completed.
        ClaimReservationPayments.Charge charge = payments.take(player, ClaimPayment.claims(),
                manager.count(player.getUUID()) + pendingChunks(player), chunks.size());
        // A failed charge creates no batch and returns the charge's status.
        if (!charge.status().equals("ok")) {
            return charge.status();
        }
        // A delay of 0 still waits one second, which is 20 ticks.
        int seconds = Math.max(1, TelreRenConfig.CLAIM_DELAY.get());
        // Copied so later changes to the caller's list do not alter the batch.
        Batch batch = new Batch(player, dimension, List.copyOf(chunks), charge.id(), now + seconds * 20L);
        batches.add(batch);
        for (ChunkPos pos : batch.chunks) {
            // A chunk already in the index is taken over by this batch.
            cells.put(new Cell(dimension, pos.x(), pos.z()), batch);
        }
        // The owner is told directly only when standing outside the chunks; otherwise announce
        // reaches them.
        if (!inside(player, batch)) {
            tell(player, Component.translatable("better_claim.safety.reservation_start", seconds));
        }
        announce(batch, Component.translatable("better_claim.safety.reservation_start_here", name(player), seconds));
        return "reserved";
    }

    public boolean reserved(String dimension, int cx, int cz) {
        return cells.containsKey(new Cell(dimension, cx, cz));
    }

    /** Reservations and rent-recovery cells around a chunk, in row order, and the player's own totals. */
    public ClaimReservationPayload snapshot(ServerPlayer player, int cx, int cz, int radius) {
        if (radius < 0) {
            throw new IllegalArgumentException("Negative radius");
        }
        String dimension = dimension(player);
        // Bounds are kept in long so cx + radius cannot overflow.
        long minX = (long) cx - radius, maxX = (long) cx + radius, minZ = (long) cz - radius, maxZ = (long) cz + radius;
        List<ClaimReservationPayload.Cell> shown = new ArrayList<>();
        long side = 2L * radius + 1;
        // A small view looks its cells up; a large one scans the index
        if (side <= cells.size() / side) {
            // Clamped to the int range so the casts stay exact.
            for (long z = Math.max(minZ, Integer.MIN_VALUE); z <= Math.min(maxZ, Integer.MAX_VALUE); z++) {
                for (long x = Math.max(minX, Integer.MIN_VALUE); x <= Math.min(maxX, Integer.MAX_VALUE); x++) {
                    Batch batch = cells.get(new Cell(dimension, (int) x, (int) z));
                    if (batch != null) {
                        shown.add(cell((int) x, (int) z, batch));
                    }
                }
            }
        } else {
            cells.forEach((cell, batch) -> {
                if (cell.dimension().equals(dimension) && cell.x() >= minX && cell.x() <= maxX
                        && cell.z() >= minZ && cell.z() <= maxZ) {
                    shown.add(cell(cell.x(), cell.z(), batch));
                }
            });
        }
        // Rent-recovery cells come from the rent manager, limited to MAX_CELLS.
        shown.addAll(manager.rent().reservations(dimension, cx, cz, radius, MAX_CELLS));
        // Sorted by z then x, because the scan path yields map order.
        shown.sort(Comparator.comparingInt(ClaimReservationPayload.Cell::z)
                .thenComparingInt(ClaimReservationPayload.Cell::x));
        int own = 0;
        int chunks = 0;
        long next = Long.MAX_VALUE;
        for (Batch batch : batches) {
            if (batch.of(player)) {
                own++;
                chunks += batch.chunks.size();
                next = Math.min(next, batch.deadline);
            }
        }
        // next stays Long.MAX_VALUE when the player has no batch, so it is converted only when own
        // > 0; cells past MAX_CELLS are cut after sorting, which drops the highest rows.
        return new ClaimReservationPayload(dimension, own == 0 ? 0 : seconds(next), combatSeconds(player), own, chunks,
                List.copyOf(shown.subList(0, Math.min(shown.size(), MAX_CELLS))));
    }

    /** Called by ClaimManager when an area's "pvp" rule is to change; it keeps the old value until then. */
    void startPvp(ClaimEntry claim, boolean target) {
        Pvp old = pvp.get(Area.of(claim));
        // A repeated request for the same target keeps the running deadline, while the opposite
        // target restarts it; a delay of 0 applies on the next tick.
        if (old == null || old.target() != target) {
            pvp.put(Area.of(claim), new Pvp(claim, target, now + TelreRenConfig.PVP_DELAY.get() * 20L));
        }
    }

    /**
     * Gives 0 when the claim is null or has no pending change.
     */
    public int pvpSeconds(ClaimEntry claim) {
        Pvp change = claim == null ? null : pvp.get(Area.of(claim));
        return change == null ? 0 : seconds(change.deadline());
    }

    /**
     * Gives false both with no pending change and with a pending change to off.
     */
    public boolean pvpTarget(ClaimEntry claim) {
        Pvp change = claim == null ? null : pvp.get(Area.of(claim));
        return change != null && change.target();
    }

    public void cancelPvp(ClaimEntry claim) {
        pvp.remove(Area.of(claim));
    }

    private void complete(Batch batch) {
        // Removed before the claim attempt, so the batch cannot run again even if the attempt
        // throws.
        remove(batch);
        ServerPlayer player = batch.player;
        String status;
        try {
            status = manager.completeReservation(player, batch.dimension, batch.chunks);
        } catch (RuntimeException | Error failure) {
            payments.refund(player, batch.receipt, true);
            throw failure;
        }
        if (status.equals("claimed")) {
            // Only a successful claim settles the receipt; any other status refunds it.
            data.completePayment(player.getStringUUID(), batch.receipt);
            announce(batch, Component.translatable("better_claim.safety.reservation_done_here", name(player)));
        } else {
            payments.refund(player, batch.receipt, true);
            if (player.connection != null) {
                ClaimMessages.status(player, status);
            }
        }
    }

    /** Releases the matching batches with a refund; each owner hears the status once. */
    private void abort(Predicate<Batch> which, String status) {
        // Scoped to one call, so each player hears a status at most once per abort, although
        // fought makes two calls.
        Set<UUID> told = new HashSet<>();
        for (Batch batch : List.copyOf(batches)) {
            if (which.test(batch)) {
                remove(batch);
                payments.refund(batch.player, batch.receipt, true);
                if (told.add(batch.player.getUUID()) && batch.player.connection != null) {
                    ClaimMessages.status(batch.player, status);
                }
            }
        }
    }

    private void remove(Batch batch) {
        batches.remove(batch);
        for (ChunkPos pos : batch.chunks) {
            // The two-argument remove leaves alone a cell that a later batch has taken over.
            cells.remove(new Cell(batch.dimension, pos.x(), pos.z()), batch);
        }
    }

    /** Tells the players standing in the batch's chunks. */
    private void announce(Batch batch, Component message) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (inside(player, batch)) {
                tell(player, message);
            }
        }
    }

    private static boolean inside(ServerPlayer player, Batch batch) {
        // Linear search of the batch's chunk list.
        return dimension(player).equals(batch.dimension) && batch.chunks.contains(player.chunkPosition());
    }

    private static void tell(ServerPlayer player, Component message) {
        if (player.connection != null) {
            ClaimMessages.send(player, message);
        }
    }

    private ClaimReservationPayload.Cell cell(int x, int z, Batch batch) {
        return new ClaimReservationPayload.Cell(x, z, name(batch.player), seconds(batch.deadline));
    }

    /**
     * Whole seconds rounded up: 21 ticks give 2, 20 give 1, and past deadlines give 0.
     */
    private int seconds(long deadline) {
        return (int) Math.max(0L, (deadline - now + 19) / 20);
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    private static String name(ServerPlayer player) {
        return player.getGameProfile().name();
    }
}
