/*
 * Checks the optional smooth expiry of player-spawn chunk tickets on a standalone TicketStorage.
 * It counts loading-listener callbacks to see how many tickets each purge removes. The steps run
 * in sequence on one storage, so each step starts from the tickets the previous one left behind:
 * deferred expiry, renewal, explicit removal, opt-out and shutdown. The config flag is turned on
 * for the run and its earlier value is restored in the finally block, whether the test passes or
 * fails.
 */
package dev.telreren.forgetest;

import dev.telreren.TelreRenConfig;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

final class ClaimSpawnTicketTest {
    static void run(GameTestHelper h) {
        // The current value is saved so the finally block can restore it even when a check throws.
        boolean previous = TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.get();
        try {
            TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(true);

            TicketStorage storage = new TicketStorage();
            ChunkMap map = h.getLevel().getChunkSource().chunkMap;
            ArrayList<Long> spawnChunks = new ArrayList<>();
            AtomicInteger updates = new AtomicInteger();

            // TicketStorage is constructed independently of ChunkMap.
            storage.setLoadingChunkUpdatedListener((chunk, level, render) -> updates.incrementAndGet());

            for (int index = 0; index < 20; index++) {
                long pos = new ChunkPos(10_000 + index, 10_000).pack();
                spawnChunks.add(pos);
                storage.addTicket(pos, new Ticket(TicketType.PLAYER_SPAWN, 30));
            }

            long persistentPos = new ChunkPos(10_100, 10_000).pack();
            // Adding one to the packed value gives a different chunk key, so the UNKNOWN ticket
            // never shares a list with the FORCED ticket.
            long ignoredPos = persistentPos + 1L;
            storage.addTicket(persistentPos, new Ticket(TicketType.FORCED, 31));
            storage.addTicket(ignoredPos, new Ticket(TicketType.UNKNOWN, 33));

            // With smoothing on, the test expects twenty purges to leave every spawn ticket in
            // place.
            for (int index = 0; index < 20; index++) {
                storage.purgeStaleTickets(map);
            }
            check(h, spawnChunks.stream().allMatch(pos -> !storage.getTickets(pos).isEmpty()), "Original spawn lifetime is preserved");
            check(h, storage.getTickets(ignoredPos).isEmpty(), "UNKNOWN tickets expire immediately by vanilla's rule");

            int beforeVisibleExpiry = updates.get();
            storage.purgeStaleTickets(map);
            // With all twenty spawn tickets now due, a single purge is expected to remove exactly
            // two of them, leaving eighteen.
            check(h, updates.get() - beforeVisibleExpiry == 2, "Native loading listeners receive two expiration updates");

            long renewedPos = spawnChunks.stream().filter(pos -> !storage.getTickets(pos).isEmpty()).findFirst().orElseThrow();
            Ticket originalRenewedTicket = storage.getTickets(renewedPos).getFirst();
            // Re-adding an equal ticket must keep the existing Ticket instance rather than add a
            // second one, but the renewed ticket should still get a fresh lifetime.
            storage.addTicket(renewedPos, new Ticket(TicketType.PLAYER_SPAWN, 30));
            check(h, storage.getTickets(renewedPos).size() == 1 && storage.getTickets(renewedPos).getFirst() == originalRenewedTicket,
                    "Native renewal deduplicates the existing ticket");

            // The renewed ticket was inserted after its original deferred
            // timestamp, so all original tickets are due before it.
            for (int index = 0; index < 20; index++) {
                beforeVisibleExpiry = updates.get();
                storage.purgeStaleTickets(map);
                check(h, updates.get() - beforeVisibleExpiry <= 2, "Burst removal stays within two tickets per purge");
                check(h, !storage.getTickets(renewedPos).isEmpty(), "Renewed deferred ticket keeps its full new lifetime");
            }
            check(h, spawnChunks.stream().filter(pos -> pos != renewedPos)
                    .allMatch(pos -> storage.getTickets(pos).isEmpty()), "Every other expired spawn ticket is removed");

            // One more purge removes the renewed ticket, while the FORCED ticket is never subject
            // to this expiry.
            storage.purgeStaleTickets(map);
            check(h, storage.getTickets(renewedPos).isEmpty() && storage.getTickets(persistentPos).size() == 1,
                    "Renewed ticket expires normally; persistent chunkloader ticket remains");

            for (long pos : spawnChunks) {
                storage.addTicket(pos, new Ticket(TicketType.PLAYER_SPAWN, 30));
            }
            // Twenty-one purges bring the re-added tickets past their lifetime, so some of them
            // are still waiting in the removal budget when removeTicket is called.
            for (int index = 0; index < 21; index++) {
                storage.purgeStaleTickets(map);
            }

            long removedPos = spawnChunks.stream().filter(pos -> !storage.getTickets(pos).isEmpty()).findFirst().orElseThrow();
            storage.removeTicket(removedPos, storage.getTickets(removedPos).getFirst());
            check(h, storage.getTickets(removedPos).isEmpty(), "Explicit removal never waits for the expiration budget");

            // Turning the flag off while tickets are still deferred must let one purge clear all
            // of them at once.
            TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(false);
            storage.purgeStaleTickets(map);
            check(h, spawnChunks.stream().allMatch(pos -> storage.getTickets(pos).isEmpty()),
                    "Opt-out restores immediate native expiry");

            TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(true);
            for (long pos : spawnChunks) {
                storage.addTicket(pos, new Ticket(TicketType.PLAYER_SPAWN, 30));
            }
            for (int index = 0; index < 21; index++) {
                storage.purgeStaleTickets(map);
            }
            // deactivateTicketsOnClosing must also drop the FORCED ticket, which no purge removed.
            storage.deactivateTicketsOnClosing();
            check(h, spawnChunks.stream().allMatch(pos -> storage.getTickets(pos).isEmpty())
                    && storage.getTickets(persistentPos).isEmpty(), "Shutdown deactivates every ticket without a grace period");

            ReferenceSystemResults.succeed(h, "spawnTicketExpiry");
        } finally {
            TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(previous);
        }
    }

    /**
     * Wraps assertTrue so each check takes a plain string message.
     */
    private static void check(GameTestHelper h, boolean condition, String message) {
        h.assertTrue(condition, Component.literal(message));
    }
}
