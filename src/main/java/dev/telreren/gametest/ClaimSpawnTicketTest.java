/*
 * Exercises deferred expiry of player spawn tickets on a standalone TicketStorage, with the
 * SMOOTH_SPAWN_TICKET_EXPIRY setting switched on and later restored. Twenty spawn tickets, a
 * forced ticket and an unknown ticket are purged repeatedly while a loading listener counts
 * updates. That count shows how many tickets each purge removes. The checks cover the
 * two-per-purge expiry budget, renewal of a queued ticket, explicit removal, the opt-out path and
 * shutdown.
 */
package dev.telreren.gametest;

import dev.telreren.TelreRenConfig;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.Ticket;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

final class ClaimSpawnTicketTest {
	static void run(GameTestHelper h) {
		// The setting is global, so its prior value is kept and put back in the finally block,
		// even when a check throws.
		boolean enabled = TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.get();
		try {
			TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(true);
			var storage = new TicketStorage();
			var map = h.getLevel().getChunkSource().chunkMap;
			var spawns = new ArrayList<Long>();
			var updates = new AtomicInteger();
			// The counter grows on each loading-ticket update the storage reports, so its change
			// across one purge measures the tickets that purge removed.
			storage.setLoadingChunkUpdatedListener((pos, level, add) -> updates.incrementAndGet());
			for (int i = 0; i < 20; i++) {
				long pos = new ChunkPos(10_000 + i, 10_000).pack();
				spawns.add(pos);
				storage.addTicket(pos, new Ticket(TicketType.PLAYER_SPAWN, 30));
			}
			long fixed = new ChunkPos(10_100, 10_000).pack();
			storage.addTicket(fixed, new Ticket(TicketType.FORCED, 31));
			// Adding one to the packed position moves one chunk along x, so this neighbour's
			// unknown ticket is kept apart from the forced one.
			storage.addTicket(fixed + 1, new Ticket(TicketType.UNKNOWN, 33));

			// Twenty purges stay within the spawn tickets' lifetime, so none may be dropped yet.
			for (int i = 0; i < 20; i++) storage.purgeStaleTickets(map);
			check(h, spawns.stream().allMatch(pos -> !storage.getTickets(pos).isEmpty()), "Original spawn lifetime is preserved");
			check(h, storage.getTickets(fixed + 1).isEmpty(), "UNKNOWN tickets expire immediately by vanilla's rule");
			int beforeBurst = updates.get();
			// This purge finds all twenty spawn tickets expired, but it may remove only two, and
			// the listener delta proves that cap.
			storage.purgeStaleTickets(map);
			check(h, updates.get() - beforeBurst == 2, "Native loading listeners receive two expiration updates");
			long renewedPos = spawns.stream().filter(pos -> !storage.getTickets(pos).isEmpty()).findFirst().orElseThrow();
			Ticket original = storage.getTickets(renewedPos).getFirst();
			// An equal ticket added to a chunk still queued for removal must reuse the stored
			// instance and restart its lifetime rather than add a second entry.
			storage.addTicket(renewedPos, new Ticket(TicketType.PLAYER_SPAWN, 30));
			check(h, storage.getTickets(renewedPos).size() == 1 && storage.getTickets(renewedPos).getFirst() == original, "Native renewal deduplicates the existing ticket");
			for (int i = 0; i < 20; i++) {
				beforeBurst = updates.get();
				// The other expired tickets drain at no more than two per purge; twenty purges
				// allow up to forty removals, more than the twenty tickets created.
				storage.purgeStaleTickets(map);
				check(h, updates.get() - beforeBurst <= 2, "Burst removal stays within two tickets per purge");
				check(h, !storage.getTickets(renewedPos).isEmpty(), "Renewed deferred ticket keeps its full new lifetime");
			}
			check(h, spawns.stream().filter(pos -> pos != renewedPos).allMatch(pos -> storage.getTickets(pos).isEmpty()), "Every other expired spawn ticket is removed");
			// One purge past the renewed ticket's window lets it expire, while the forced ticket
			// stays.
			storage.purgeStaleTickets(map);
			check(h, storage.getTickets(renewedPos).isEmpty() && storage.getTickets(fixed).size() == 1, "Renewed ticket expires normally; persistent chunkloader ticket remains");

			for (long pos : spawns) storage.addTicket(pos, new Ticket(TicketType.PLAYER_SPAWN, 30));
			// Twenty-one purges expire the refilled tickets but leave some still queued behind the
			// budget.
			for (int i = 0; i < 21; i++) storage.purgeStaleTickets(map);
			long explicitPos = spawns.stream().filter(pos -> !storage.getTickets(pos).isEmpty()).findFirst().orElseThrow();
			storage.removeTicket(explicitPos, storage.getTickets(explicitPos).getFirst());
			check(h, storage.getTickets(explicitPos).isEmpty(), "Explicit removal never waits for the expiration budget");
			TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(false);
			// With the setting off, a single purge must drop every queued ticket at once.
			storage.purgeStaleTickets(map);
			check(h, spawns.stream().allMatch(pos -> storage.getTickets(pos).isEmpty()), "Opt-out restores immediate native expiry");
			TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(true);
			for (long pos : spawns) storage.addTicket(pos, new Ticket(TicketType.PLAYER_SPAWN, 30));
			for (int i = 0; i < 21; i++) storage.purgeStaleTickets(map);
			// Closing clears everything, the forced ticket included, even while expired tickets
			// wait in the queue.
			storage.deactivateTicketsOnClosing();
			check(h, spawns.stream().allMatch(pos -> storage.getTickets(pos).isEmpty()) && storage.getTickets(fixed).isEmpty(), "Shutdown deactivates every ticket without a grace period");
			h.succeed();
		} finally {
			TelreRenConfig.SMOOTH_SPAWN_TICKET_EXPIRY.set(enabled);
		}
	}

	private static void check(GameTestHelper h, boolean value, String message) {
		h.assertTrue(value, Component.literal(message));
	}
}
